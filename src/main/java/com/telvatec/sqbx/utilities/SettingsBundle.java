package com.telvatec.sqbx.utilities;

public class SettingsBundle
{
	private String field;
	private String label;
	private String text;
	private String text2;
	private String text3;
	private String text4;
	private String text5;
	private String text6;
	private String text7;
	private String text8;
	private String text9;
	private String text10;
	private String text11;
	private String text12;
	private String text13;
	private String text14;
	private String text15;
	private int number1;
	private int number2;
	private int count;
	private int index;
	
	public String getField()
	{
		return field;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public void setField(String field)
	{
		this.field = field;
	}

	public String getLabel()
	{
		return label;
	}

	public void setNumber2(int number2)
	{
		this.number2 = number2;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public int getIndex()
	{
		return index;
	}

	public void setNumber1(int number1)
	{
		this.number1 = number1;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setText2(String text2)
	{
		this.text2 = text2;
	}

	public String getText2()
	{
		return text2;
	}

	public void setText3(String text3)
	{
		this.text3 = text3;
	}

	public String getText3()
	{
		return text3;
	}

	public void setText4(String text4)
	{
		this.text4 = text4;
	}

	public String getText4()
	{
		return text4;
	}

	public void setText5(String text5)
	{
		this.text5 = text5;
	}

	public String getText5()
	{
		return text5;
	}

	public void setText6(String text6)
	{
		this.text6 = text6;
	}

	public String getText6()
	{
		return text6;
	}

	public void setText7(String text7)
	{
		this.text7 = text7;
	}

	public String getText7()
	{
		return text7;
	}

	public void setText8(String text8)
	{
		this.text8 = text8;
	}

	public String getText8()
	{
		return text8;
	}

	public void setText9(String text9)
	{
		this.text9 = text9;
	}

	public String getText9()
	{
		return text9;
	}

	public void setText10(String text10)
	{
		this.text10 = text10;
	}

	public String getText10()
	{
		return text10;
	}

	public void setText11(String text11)
	{
		this.text11 = text11;
	}

	public String getText11()
	{
		return text11;
	}

	public void setText12(String text12)
	{
		this.text12 = text12;
	}

	public String getText12()
	{
		return text12;
	}

	public void setText13(String text13)
	{
		this.text13 = text13;
	}

	public String getText13()
	{
		return text13;
	}

	public void setText14(String text14)
	{
		this.text14 = text14;
	}

	public String getText14()
	{
		return text14;
	}

	public void setText15(String text15)
	{
		this.text15 = text15;
	}

	public String getText15()
	{
		return text15;
	}

	public int getNumber2()
	{
		return number2;
	}

	public int getNumber1()
	{
		return number1;
	}

	public int getCount()
	{
		return count;
	}
}
