package com.obnenix;

/**
 * A language of the app config: its id (the key of mapped values), its code and the name the
 * menu shows.
 */
public class Language {
	private int id;
	private String code;
	private String name;

	public Language(int id, String code, String name) {
		this.id = id;
		this.code = code;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
