/*
 * Parses an entered code against the regex pairs of each PrinterProfile in
 * PrinterProfile.instances, and fills the public fields with a carrier id, a tracking number and
 * an account number. The constructor does all the work and tries the profiles in list order
 * without stopping, so a later matching profile overwrites values set by an earlier one. Purolator
 * numbers are rewritten after their match. A separate length-and-prefix test then sets the USPS
 * flag.
 */
package com.telvatec.sqbx.utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a parsed tracking number from an entered value,
 * using the type of the PrinterProfile that matched.
 * {@link PrinterProfile}
 */
public class ParsedTracking {
    /**
     * Keys are lowercased profile types, and each value equals the matching CARRIER_ constant
     * below. The map is static and mutable, so all instances share it.
     */
    final public static Map<String, Integer> carrierIds = new HashMap<>();

    static {
        carrierIds.put("fedex", 1);
        carrierIds.put("ltl freight", 2);
        carrierIds.put("", 3);
        carrierIds.put("usps", 4);
        carrierIds.put("ups", 5);
        carrierIds.put("dhl", 6);
    }

    final static public int CARRIER_FEDEX = 1;
    final static public int CARRIER_LTL = 2;
    final static public int CARRIER_UNKNOWN = 3;
    final static public int CARRIER_USPS = 4;
    final static public int CARRIER_UPS = 5;
    final static public int CARRIER_DHL = 6;

    public String normalized;
    public int carrierId;
    public String service;
    public String trackingNo;
    public String accountNo;
    public boolean matched;
    boolean isUspsCode = false;

    /**
     * Input must not be null, because toUpperCase on null throws NullPointerException. If nothing
     * is left after trailing whitespace is removed, every field keeps its default: unknown
     * carrier, blank service and account, and matched false.
     */
    public ParsedTracking(String input) {
        String normalized = input.toUpperCase().replaceFirst("\\s+$", "");
        this.normalized = normalized;
        this.trackingNo = normalized;
        this.carrierId = CARRIER_UNKNOWN;
        this.service = "";
        accountNo = "";
        matched = false;
        if (!normalized.equals("")) {
            for (int i=0; i<PrinterProfile.instances.size(); i++) {
                Pattern pattern = Pattern.compile(PrinterProfile.instances.get(i).getName());
                Matcher matcher = pattern.matcher(normalized);
                if (matcher.matches()) {
                    pattern = Pattern.compile(PrinterProfile.instances.get(i).getAddress());
                    matcher = pattern.matcher(normalized);
                    matched = true;
                    String carrier = PrinterProfile.instances.get(i).getType().toLowerCase();
                    if (carrierIds.containsKey(carrier)) {
                        this.carrierId = carrierIds.get(carrier);
                    } else {
                        this.carrierId = CARRIER_UNKNOWN;
                    }
                    if (matcher.matches()) {
                        String[] group = PrinterProfile.instances.get(i).getExtra().split(",");
                        // Names from getExtra() map by position to capture groups 1..n. The loop
                        // stops at whichever list is shorter, so surplus names or groups are
                        // ignored.
                        for (int j = 0; j < group.length && j < matcher.groupCount(); j++) {
                            if (group[j].equals("trackingno")) {
                                this.trackingNo = matcher.group(j + 1);
                            } else if (group[j].equals("accountno")) {
                                this.accountNo = matcher.group(j + 1);
                            } else if (group[j].equals("service")) {
                                // The service group is not stored.
                            }
                        }
                    }
                    // Unlike the lowercased carrier lookup above, this check compares the type in
                    // exact uppercase. For example, 010203456789012345 becomes ABC456789012345,
                    // because each leading pair plus 64 gives a letter and 01+64=65 is A. A number
                    // that starts with 94 and has 0 at index 14 is cut down to its 12 characters
                    // from index 2.
                    if (PrinterProfile.instances.get(i).getType().equals("PUROLATOR")) {
                        // Convert the leading digit pairs of a Purolator number to letters
                        String kindaint = this.trackingNo;
                        // A non-digit pair, or a string too short for charAt(14), throws here, and
                        // the catch leaves trackingNo unchanged.
                        try {
                            if (kindaint.length() >= 15 && Integer.parseInt(kindaint.substring(0, 2)) != 94
                                    && Integer.parseInt(String.valueOf(kindaint.charAt(14))) != 0) {
                                kindaint = TrackingNumber.joinCodePoints(Integer.parseInt(kindaint.substring(0, 2)) + 64) + TrackingNumber.joinCodePoints(Integer.parseInt(kindaint.substring(2, 4)) + 64) + TrackingNumber.joinCodePoints(Integer.parseInt(kindaint.substring(4, 6)) + 64) + kindaint.substring(6);
                            } else if (Integer.parseInt(kindaint.substring(0, 2)) == 94) {
                                if (Integer.parseInt(String.valueOf(kindaint.charAt(14))) == 0) {
                                    kindaint = kindaint.substring(2, 14);
                                }
                            }
                            this.trackingNo = kindaint;
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            // This runs after the profile loop whether or not any profile matched, and it changes
            // only isUspsCode.
            if (normalized.length() == 8 || normalized.length() == 12) {
                if (normalized.startsWith("420")) {
                    isUspsCode = true;
                }
            }
        }
    }
}
