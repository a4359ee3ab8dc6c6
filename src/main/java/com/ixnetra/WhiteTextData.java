package com.ixnetra;

/**
 * One draw entry: a text or an image with its settings.
 */
class WhiteTextData {
	final String text;
	final TextCfg textCfg;
	final String appendImgPath;

	WhiteTextData(String text, TextCfg textCfg, String appendImgPath) {
		this.text = text;
		this.textCfg = textCfg;
		this.appendImgPath = appendImgPath;
	}
}
