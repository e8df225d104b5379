/*
 * Plain holder for a recipient's contact, address and routing details plus four int settings, each
 * filled and read through its own setter and getter. Setters store values as given with no checks,
 * so null strings and any int are accepted. Strings read as null and ints as 0 until set.
 */
package com.telvatec.sqbx.utilities;

public class SettingsBundle
{
	/**
	 * recipientName through classification are free text; none is trimmed, validated or defaulted
	 * here.
	 */
	private String recipientName;
	private String recipientEmail;
	private String recipientCell;
	private String recipientLocation;
	private String recipientCompany;
	private String costCenter;
	private String department;
	/**
	 * The two address lines are kept separately, and nothing here joins or trims them.
	 */
	private String recipientAddress1;
	private String recipientAddress2;
	private String recipientCity;
	private String recipientState;
	private String recipientZip;
	private String recipientPhone;
	private String recipientFax;
	private String importCode;
	/**
	 * Held as text, so leading zeros and non-digit characters are kept as given, unlike
	 * recipientNo.
	 */
	private String mailboxNo;
	private String classification;
	/**
	 * An int that defaults to 0, so a bundle whose number was never set cannot be told apart from
	 * one set to 0.
	 */
	private int recipientNo;
	/**
	 * fromHandheld, sendEmail and sendSms are ints rather than booleans. Nothing here limits them
	 * to 0 and 1, so readers decide how to treat other values.
	 */
	private int fromHandheld;
	private int sendEmail;
	private int sendSms;
	
	public String getRecipientName()
	{
		return recipientName;
	}

	public void setSendSms(int sendSms)
	{
		this.sendSms = sendSms;
	}

	public void setRecipientName(String recipientName)
	{
		this.recipientName = recipientName;
	}

	public String getRecipientEmail()
	{
		return recipientEmail;
	}

	public void setFromHandheld(int fromHandheld)
	{
		this.fromHandheld = fromHandheld;
	}

	public void setRecipientEmail(String recipientEmail)
	{
		this.recipientEmail = recipientEmail;
	}

	public int getSendSms()
	{
		return sendSms;
	}

	public void setRecipientNo(int recipientNo)
	{
		this.recipientNo = recipientNo;
	}

	public void setRecipientCell(String recipientCell)
	{
		this.recipientCell = recipientCell;
	}

	public String getRecipientCell()
	{
		return recipientCell;
	}

	public void setSendEmail(int sendEmail)
	{
		this.sendEmail = sendEmail;
	}

	public void setRecipientLocation(String recipientLocation)
	{
		this.recipientLocation = recipientLocation;
	}

	public String getRecipientLocation()
	{
		return recipientLocation;
	}

	public void setRecipientCompany(String recipientCompany)
	{
		this.recipientCompany = recipientCompany;
	}

	public String getRecipientCompany()
	{
		return recipientCompany;
	}

	public void setCostCenter(String costCenter)
	{
		this.costCenter = costCenter;
	}

	public String getCostCenter()
	{
		return costCenter;
	}

	public void setDepartment(String department)
	{
		this.department = department;
	}

	public String getDepartment()
	{
		return department;
	}

	public void setRecipientAddress1(String recipientAddress1)
	{
		this.recipientAddress1 = recipientAddress1;
	}

	public String getRecipientAddress1()
	{
		return recipientAddress1;
	}

	public void setRecipientAddress2(String recipientAddress2)
	{
		this.recipientAddress2 = recipientAddress2;
	}

	public String getRecipientAddress2()
	{
		return recipientAddress2;
	}

	public void setRecipientCity(String recipientCity)
	{
		this.recipientCity = recipientCity;
	}

	public String getRecipientCity()
	{
		return recipientCity;
	}

	public void setRecipientState(String recipientState)
	{
		this.recipientState = recipientState;
	}

	public String getRecipientState()
	{
		return recipientState;
	}

	public void setRecipientZip(String recipientZip)
	{
		this.recipientZip = recipientZip;
	}

	public String getRecipientZip()
	{
		return recipientZip;
	}

	public void setRecipientPhone(String recipientPhone)
	{
		this.recipientPhone = recipientPhone;
	}

	public String getRecipientPhone()
	{
		return recipientPhone;
	}

	public void setRecipientFax(String recipientFax)
	{
		this.recipientFax = recipientFax;
	}

	public String getRecipientFax()
	{
		return recipientFax;
	}

	public void setImportCode(String importCode)
	{
		this.importCode = importCode;
	}

	public String getImportCode()
	{
		return importCode;
	}

	public void setMailboxNo(String mailboxNo)
	{
		this.mailboxNo = mailboxNo;
	}

	public String getMailboxNo()
	{
		return mailboxNo;
	}

	public void setClassification(String classification)
	{
		this.classification = classification;
	}

	public String getClassification()
	{
		return classification;
	}

	/**
	 * Returns the raw int stored by setFromHandheld, with no conversion.
	 */
	public int getFromHandheld()
	{
		return fromHandheld;
	}

	public int getRecipientNo()
	{
		return recipientNo;
	}

	public int getSendEmail()
	{
		return sendEmail;
	}
}
