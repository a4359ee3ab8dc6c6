package com.ixnetra;

/**
 * A fixed text drawn before the field that names its id.
 */
class AppendTextCfg {
	final int id;
	final String text;
	final TextCfg textCfg;

	AppendTextCfg(int id, String text, TextCfg textCfg) {
		this.id = id;
		this.text = text;
		this.textCfg = textCfg;
	}
}
