package com.telvatec.sqbx.utilities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import com.telvatec.receive.main.AppLogger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Representation of a parsed tracking number.
 *
 * The raw input is matched against the printer profiles; every match is kept as a map
 * holding the carrier code, the tracking number and, where found, the service.
 */

public class TrackingNumber implements Parcelable {

    /**
     * Null until a result is applied or a setter runs; getTrackingNo() and getShortTrackingNo()
     * turn null into "".
     */
    private String trackingNo;
    /**
     * The three skip flags are set only by the String constructor, each when no printer profile
     * has that type.
     */
    private boolean skipFedex = false;
    private boolean skipUsps = false;
    private boolean skipPurolator = false;
    private boolean skipValidation = false;
    /**
     * Null only after the String constructor returns early on empty input; every other constructor
     * path goes through setResults.
     */
    private ArrayList<HashMap<String, String>> results;
    private String carrierCode;

    /**
     * @return Carrier code of the selected match.
     */
    public String getCarrierCode() { return carrierCode; }

    private String reference;

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }


    private String sender;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }


    private String recipient;

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }


    private String customerRef;

    public String getCustomerRef() {
        return customerRef;
    }

    public void setCustomerRef(String customerRef) {
        this.customerRef = customerRef;
    }


    private String status;

    /**
     * @return The status of this object, or an empty string if none was set.
     */
    public String getStatus() {
        if (status == null) status = "";
        return status;
    }

    /**
     * Set a status describing this object.
     */
    public void setStatus(String status) {
        this.status = status;
    }


    public String getTrackingNo() {
        if (this.trackingNo == null) return "";
        return this.trackingNo;
    }

    public void setTrackingNo(String track) {
        this.trackingNo = track;
    }


    // The input the user initially supplied.
    private String rawInput;
    /**
     * Final because the String constructor calls it, so a subclass cannot run an override before
     * its own fields are set.
     */
    public final void setRawInput(String rawInput) {
        this.rawInput = rawInput;
    }
    public String getRawInput() {
        if (this.rawInput == null) return "";
        return this.rawInput;
    }


    private String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    private String origin;

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }


    private String destination;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }


    private String weight;

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }


    private String zone;

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }


    private String service;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    /**
     * Sets the results list, using an empty list when null is given.
     */
    public void setResults(ArrayList<HashMap<String, String>> results) {
        if (results == null) {
            this.results = new ArrayList<>();
        }
        else {
            this.results = results;
        }
    }


    /**
     * Returns each instance's results array.
     * @return ArrayList<HashMap<String, String>> Results array of this object instance.
     */
    public ArrayList<HashMap<String, String>> getResults() {
        // Returns the live list, so changes made by the caller change this object's results.
        return results;
    }


    // Prefix marking internal names.
    public static String internalPrefix = "##internal";


    /**
     * Results start empty; every other field stays null until set.
     */
    public TrackingNumber() {
        setResults(null);
    }

    /**
     * Constructor - matches the input against every printer profile. Each match is stored as a HashMap with the
     * matched data and the carrier code and added to 'results'. The first result is applied to this object and
     * removed; if more results remain, an 'Other' result with the raw input is added.
     */
    public TrackingNumber(String input) {
        // Empty input returns before results is set, leaving it null; a null input throws
        // NullPointerException here.
        if (input.equals("")) {
            return;
        }
        setRawInput(input);
        setResults(null);
        // Carriers without a printer profile are skipped.
        if (!skipValidation) {
            // Records which of the three carriers has at least one printer profile; carriers with
            // none get their skip flag set.
            boolean foundFedex = false;
            boolean foundUsps = false;
            boolean foundPurolator = false;
            for (int i=0; i < PrinterProfile.instances.size(); i++) {
                if (PrinterProfile.instances.get(i).getType().equals("FEDEX")) {
                    foundFedex = true;
                }
                if (PrinterProfile.instances.get(i).getType().equals("USPS")) {
                    foundUsps = true;
                }
                if (PrinterProfile.instances.get(i).getType().equals("PUROLATOR")) {
                    foundPurolator = true;
                }
            }
            if (!foundFedex) {
                skipFedex = true;
            }
            if (!foundUsps) {
                skipUsps = true;
            }
            if (!foundPurolator) {
                skipPurolator = true;
            }
        }
        // matchFedex and matchUsps only return a result for the last profile index, so profile
        // regex matches are added to results before them.
        for (int i=0; i < PrinterProfile.instances.size(); i++) {
            HashMap<String, String> resultsHash = null;
            try {
                // Exceptions from both checks are swallowed; a USPS match replaces a FedEx one in
                // resultsHash, and a regex match below replaces either.
                if (!skipFedex) {
                    if (matchFedex(input, i) != null) {
                        resultsHash = matchFedex(input, i);
                    }
                }
            }
            catch (Exception ignored) {}
            try {
                if (!skipUsps) {
                    if (matchUsps(input, i) != null) {
                        resultsHash = matchUsps(input, i);
                    }
                }
            }
            catch (Exception ignored) {}

            // The Name regex must match the whole input before the Address regex is tried; a
            // malformed pattern throws out of the constructor.
            Pattern pattern = Pattern.compile(PrinterProfile.instances.get(i).getName());
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                pattern = Pattern.compile(PrinterProfile.instances.get(i).getAddress());
                matcher = pattern.matcher(input);
                if (matcher.matches()) {
                    resultsHash = new HashMap<>();
                    // Extra lists group names in group order and is paired with groups 1..n until
                    // either runs out. With Extra "trackingno,service" and two groups, group 1
                    // becomes trackingno and group 2 becomes service. An optional group that did
                    // not take part stores null.
                    String[] group = PrinterProfile.instances.get(i).getExtra().split(",");
                    int k = 0, l = 1;
                    while (k < matcher.groupCount() && k < group.length) {
                        resultsHash.put(group[k], matcher.group(l));
                        k++;
                        l++;
                    }
                    resultsHash.put("carriercode", PrinterProfile.instances.get(i).getType()); // Assigning carrier type
                    if (!resultsHash.containsKey("trackingno")) {
                        resultsHash.put("trackingno", input); // Use the raw input when the regex has no trackingno group
                    }
                    // Now assign the service:
                    if (!PrinterProfile.instances.get(i).getAttributes().isEmpty()) {
                        boolean foundService = false;
                        for (Map.Entry<String, String> service : PrinterProfile.instances.get(i).getAttributes().entrySet()) {
                            // Attribute values are comma lists of codes; wrapping both sides in
                            // commas matches whole items only. For the value "01,02" and the code
                            // "0", ",01,02," does not contain ",0,". If there is no service group,
                            // the code searched for is ",null,".
                            if (("," + service.getValue() + ",").contains("," + resultsHash.get("service") + ",")) {
                                checkService:
                                {
                                    try {
                                        if (resultsHash.get("carriercode").equals("FEDEX")) {
                                            // A 34-character FedEx input is checked with
                                            // isValidFedexNumber unless characters 9-10 read 94
                                            // and character 23 is 0; inputs of any other length
                                            // take the service directly. A non-digit there throws
                                            // and ends this attribute.
                                            if (input.length() == 34 && (Integer.parseInt(input.substring(9, 11)) != 94 || Integer.parseInt(String.valueOf(input.charAt(23))) != 0)) {
                                                if (isValidFedexNumber(input)) {
                                                    resultsHash.put("service", service.getKey());
                                                    foundService = true;
                                                }
                                            }
                                            else if (input.length() != 34) {
                                                resultsHash.put("service", service.getKey());
                                                foundService = true;
                                            }
                                        }
                                        else if (resultsHash.get("carriercode").equals("CANPAR") && input.length() == 21) {
                                            resultsHash.put("service", service.getKey());
                                            // A 21-character CANPAR match gets a "D" in front of
                                            // its tracking number.
                                            resultsHash.put("trackingno", "D" + resultsHash.get("trackingno"));
                                            foundService = true;
                                        }
                                        else if (resultsHash.get("carriercode").equals("DHL") && input.length() == 10) {
                                            if (isValidDhlNumber(input)) {
                                                resultsHash.put("service", service.getKey());
                                                foundService = true;
                                            }
                                        }
                                        else {
                                            // Any other carrier, including CANPAR or DHL of
                                            // another length, takes the first listed attribute and
                                            // leaves the attribute loop at once.
                                            resultsHash.put("service", service.getKey());
                                            break;
                                        }
                                    }
                                    catch (Exception ignored) {
                                        // Leaves only the labeled block; the loop then moves on to
                                        // the next attribute.
                                        break checkService;
                                    }

                                    try {
                                        if (!resultsHash.get("carriercode").equals("FEDEX")
                                                && !resultsHash.get("carriercode").equals("DHL")
                                                && !resultsHash.get("carriercode").equals("CANPAR")) {
                                            resultsHash.put("service", service.getKey());
                                            foundService = true;
                                        }
                                    }
                                    catch (Exception ignored) { }
                                }
                                // Stops at the first accepted service. If none is accepted,
                                // "service" keeps the raw group value, or stays absent.
                                if (foundService) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (resultsHash != null) {
                // normalizePurolator changes the map in place, so a clone is kept to undo it. It
                // runs on every result whenever a Purolator profile exists, but it only changes
                // PUROLATOR results. A digit pair of 60 becomes code point 124, '|', which
                // triggers the undo.
                if (skipPurolator) {
                    results.add(resultsHash);
                }
                else { // Keep the unconverted tracking number if the Purolator conversion yields a '|'
                    HashMap<String, String> purolatorTest;
                    try {
                        purolatorTest = (HashMap<String, String>) resultsHash.clone();
                        String purolatorTestTracking;
                        purolatorTestTracking = normalizePurolator(resultsHash).get("trackingno");
                        if (purolatorTestTracking.contains("|")) {
                            resultsHash = purolatorTest;
                        }
                    }
                    catch (Exception ignored) {}
                    results.add(resultsHash);
                }
            }
        }
        // The first match becomes this object's values. Any remaining matches stay as
        // alternatives, with an "Other" entry holding the raw input appended last. With three
        // matches, results ends as [second, third, Other].
        if (!results.isEmpty()) { // if there are matches
            applyResult(0);
            results.remove(0);
        }
        if (!results.isEmpty()) { // if there are other matches
            HashMap<String, String> otherResult = new HashMap<>();
            otherResult.put("carriercode", "Other"); // Assigning carrier type - always 'Other' here
            otherResult.put("trackingno", input);
            results.add(otherResult);
        }
    }

    /**
     * Joins Unicode code points into a String.
     * @param codePoints int arrays of Unicode code points.
     * @return joined String representation of codePoints
     */
    public static String joinCodePoints(int... codePoints) {
        // Capacity is the number of code points; supplementary characters take two chars, and the
        // builder grows to fit them.
        StringBuilder builder = new StringBuilder(codePoints.length);
        for(int cp : codePoints) {
            builder.append(Character.toChars(cp));
        }
        return builder.toString();
    }

    /**
     * Converts a Purolator tracking number: the first three digit pairs become letters (pair + 64), or for
     * numbers starting with 94 and a 0 at position 14 the characters 2 to 14 are kept.
     * @param modifyMap HashMap of a result.
     * @return The same HashMap with the converted tracking number.
     */
    public static HashMap<String, String> normalizePurolator(HashMap<String, String> modifyMap) {
        // A map without "carriercode" throws NullPointerException; non-digit pairs throw
        // NumberFormatException to the caller, before the map is changed.
        if (modifyMap == null) {
            return modifyMap;
        }
        if (modifyMap.get("carriercode").equals("PUROLATOR")) {
            String kindaint = modifyMap.get("trackingno");
            // Each of the first three pairs is shifted by 64 into a code point. "011203..."
            // becomes 'A' (65), 'L' (76), 'C' (67) followed by the rest from index 6. A non-94
            // input shorter than 15 characters is left unchanged.
            if (kindaint.length() >= 15 && Integer.parseInt(kindaint.substring(0, 2)) != 94) {
                kindaint = joinCodePoints(Integer.parseInt(kindaint.substring(0, 2)) + 64) + joinCodePoints(Integer.parseInt(kindaint.substring(2, 4)) + 64) + joinCodePoints(Integer.parseInt(kindaint.substring(4, 6)) + 64) + kindaint.substring(6);
            }
            else if (Integer.parseInt(kindaint.substring(0, 2)) == 94) {
                if (Integer.parseInt(String.valueOf(kindaint.charAt(14))) == 0) {
                    // Keeps 12 characters, indexes 2 through 13.
                    kindaint = kindaint.substring(2, 14);
                }
            }
            modifyMap.put("trackingno", kindaint);
        }
        return modifyMap;
    }

    /**
     * Checks whether the string starts with the internal prefix.
     */
    public static boolean hasInternalPrefix(String toCheck) {
        // A null argument throws NullPointerException; the prefix is read at call time, since it
        // is a public, non-final field.
        return toCheck.startsWith(internalPrefix);
    }

    /**
     * Removes the internal prefix, if it exists.
     */
    public static String stripInternalPrefix(String toCheck) {
        if (toCheck.startsWith(internalPrefix)) {
            return toCheck.substring(internalPrefix.length());
        }
        return toCheck;
    }

    /**
     * @return The tracking number, or its first 19 characters followed by "..." if it has 20 or more.
     */
    public String getShortTrackingNo() {
        // Returns "" when trackingNo is null. A 25-character number gives 19
        // characters plus "...", 22 in all.
        if (trackingNo == null) {
            return "";
        }
        if (trackingNo.length() < 20) {
            return trackingNo;
        }
        return trackingNo.substring(0, 19) + "...";
    }

    /**
     * Prevents invalid characters from being added to an EditText.
     * @return An array of filters, in this case only containing one, which is used to filter out invalid characters.
     */
    public static InputFilter[] createInputFilter() {
        InputFilter textEditInputFilter = new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                StringBuilder filteredStringBuilder = stripInvalidChars(source.subSequence(start, end).toString());
                if (TextUtils.equals(source.subSequence(start, end), filteredStringBuilder)) {
                    return null;
                }
                // Returning a new sequence replaces the typed text with the filtered one.
                if (source instanceof Spanned) { // keep original styles
                    SpannableString spannable = new SpannableString(filteredStringBuilder);
                    TextUtils.copySpansFrom((Spanned) source, start, filteredStringBuilder.length(), null, spannable, 0);
                    return spannable;
                }
                return filteredStringBuilder; // otherwise just return a CharSequence without any styles
            }
        };

        return new InputFilter[] { textEditInputFilter };
    }

    /**
     * Keeps spaces and the characters that stay unchanged when URL-encoded.
     *
     * @param unfiltered A normal String to be conditioned.
     * @return The original String with invalid characters pulled out.
     */
    public static StringBuilder stripInvalidChars(String unfiltered) {
        StringBuilder filteredStringBuilder = new StringBuilder();

        try {
            int len = unfiltered.length();
            for(int cp = 0; cp < len;){
                int codepoint = unfiltered.charAt(cp);
                // Space is allowed explicitly because URLEncoder turns it into '+'. Each char is
                // tested alone, so both halves of a surrogate pair encode to escapes and are
                // dropped.
                if (codepoint == 32 || URLEncoder.encode(String.valueOf((char) codepoint), "UTF-8").equals(String.valueOf((char) codepoint))) {
                    filteredStringBuilder.append((char) codepoint);
                }
                cp += Character.charCount(codepoint);
            }
        }
        catch (Exception e) {
            // Encoding errors are logged, and whatever was filtered so far is returned.
            AppLogger.logException(e);
        }

        return filteredStringBuilder;
    }


    /**
     * Checks the FedEx check digit: the 13 digits from index 20 are weighted 1, 7, 3 in turn,
     * and the sum mod 11 mod 10 must equal the last digit.
     * @param fedexTest Tracking number to be tested.
     * @return Validity of the FedEx tracking number.
     */
    public static boolean isValidFedexNumber(String fedexTest) {
        ArrayList<String> fedexValidationNumbers = new ArrayList<>();
        try {
            // Needs at least 33 characters; a shorter or non-digit input throws and yields false.
            for (int j=0; j<13; j++) {
                fedexValidationNumbers.add(j, String.valueOf(fedexTest.charAt(j + 20)));
            }
            int counter = 1;
            int sum = 0;
            for (int l = 0; l < fedexValidationNumbers.size(); l++) {
                sum += Integer.parseInt(fedexValidationNumbers.get(l)) * counter;
                // The weights cycle 1 -> 7 -> 3 -> 1. Digits 1,1 followed by eleven zeros give 1*1
                // + 1*7 = 8, so the last digit must be 8.
                if (counter == 1)
                    counter +=6;
                else if (counter == 7)
                    counter -=4;
                else
                    counter -=2;
            }
            // The last character is compared, which for a 34-character number is index 33, just
            // past the weighted span.
            if (((sum % 11) % 10) == Integer.parseInt(String.valueOf(fedexTest.charAt(fedexTest.length() - 1)))) { // checks check number
                return true;
            }
        }
        catch (Exception ignored) {}

        return false;
    }


    /**
     * Checks the DHL check digit: the first nine digits mod 7 must equal the last digit.
     * @param dhlTest Tracking number to be tested.
     * @return Validity of the DHL tracking number.
     */
    public static boolean isValidDhlNumber(String dhlTest) {
        try {
            // "123456786" mod 7 is 5, so "1234567865" passes. The length is not checked here; the
            // caller limits it to 10.
            if (Integer.parseInt(dhlTest.substring(0, 9)) % 7 == Integer.parseInt(String.valueOf(dhlTest.charAt(dhlTest.length() - 1)))) {
                return true;
            }
        }
        catch (Exception ignored) {}

        return false;
    }


    /**
     * Matches a 34 digit FedEx number, only on the last printer profile and if no FedEx result exists yet.
     * @param fedex Tracking number to be tested.
     * @return A result with the 12 digit FedEx tracking number, or null.
     */
    public HashMap<String, String> matchFedex(String fedex, int i) {
        // At most one FedEx result is added; the results seen here are only those added for
        // earlier profiles.
        for (HashMap<String, String> fedexflag : results) {
            if (fedexflag.get("carriercode").equals("FEDEX")) {
                return null;
            }
        }
        if (fedex.length() == 34
                && (Integer.parseInt(fedex.substring(9, 11)) != 94 || Integer.parseInt(String.valueOf(fedex.charAt(23))) != 0)
                && i == PrinterProfile.instances.size()-1 && isValidFedexNumber(fedex)) {
            HashMap<String, String> fedexHash = new HashMap<>();
            // The result keeps only the last 12 characters, indexes 22 through 33.
            fedexHash.put("trackingno", fedex.substring(22, 34));
            fedexHash.put("carriercode", "FEDEX");
            return fedexHash;
        }
        return null;
    }


    /**
     * Matches a number starting with 420 as USPS, only on the last printer profile and if no USPS result exists yet.
     * @param usps Tracking number to be tested.
     * @return A USPS result, or null.
     */
    public HashMap<String, String> matchUsps(String usps, int i) {
        try {
            for (HashMap<String, String> fedexflag : results) {
                if (fedexflag.get("carriercode").equals("USPS")) {
                    return null;
                }
            }
            // An input shorter than 3 characters or with a non-digit prefix throws, is caught, and
            // gives null. The whole input is kept as the tracking number.
            if (Integer.parseInt(usps.substring(0, 3)) == 420 && i == PrinterProfile.instances.size()-1) {
                HashMap<String, String> usps2Hash = new HashMap<>();
                usps2Hash.put("trackingno", usps);
                usps2Hash.put("carriercode", "USPS");
                return usps2Hash;
            }
        }
        catch(Exception ignored) {}
        return null;
    }


    /**
     * Copies the tracking number, carrier code and service of the given result into this object.
     */
    public final void applyResult(int resultMatch) {
        // The index must exist in results; keys missing from the map set the matching field to
        // null.
        setTrackingNo(results.get(resultMatch).get("trackingno"));
        setCarrierCode(results.get(resultMatch).get("carriercode"));
        setService(results.get(resultMatch).get("service"));
    }


    public void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }


    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    static final public Parcelable.Creator<TrackingNumber> CREATOR = new Parcelable.Creator<TrackingNumber>() {
        @Override
        public TrackingNumber createFromParcel(Parcel in ) {
            return new TrackingNumber(in);
        }

        @Override
        public TrackingNumber[] newArray(int size) {
            return new TrackingNumber[size];
        }
    };

    /**
     * Reads in the same order as writeToParcel. Only these four fields travel; results restarts
     * empty, and service, status and the other fields come back null.
     */
    public TrackingNumber(Parcel in) {
        trackingNo = in .readString();
        carrierCode = in .readString();
        label = in .readString();
        rawInput = in .readString();
        setResults(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trackingNo);
        dest.writeString(carrierCode);
        dest.writeString(label);
        dest.writeString(rawInput);
    }


    public void markHandled(String trackingNo) {
    }
}
