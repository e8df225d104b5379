/*
 * Abstract, package-private holder of a public Callback and a label string.
 */
package com.telvatec.sqbx.utilities;

abstract class BaseSettings
{
	public Callback settings;
	public String label;
}
