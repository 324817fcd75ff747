package com.aldero.toolkit.model.vo;

import java.io.Serializable;

/***
 * A section descriptor holds all the basic information constituting an section in a folio.
 */
public class SectionDescriptor implements Serializable
{
	/**
	 * Boxed serverVersion stays null until the server supplies one.
	 */
	public String name = null;
	public Integer serverVersion = null;
}
