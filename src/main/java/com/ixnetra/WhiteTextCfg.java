package com.ixnetra;

/**
 * A configured entry: a text read from the texts JSON by readName, or an image at appendImgPath.
 */
class WhiteTextCfg {
	final int appendText;
	final String readName;
	final TextCfg textCfg;
	final String appendImgPath;
	final String conditionExistField;

	WhiteTextCfg(int appendText, String readName, TextCfg textCfg, String appendImgPath, String conditionExistField) {
		this.appendText = appendText;
		this.readName = readName;
		this.textCfg = textCfg;
		this.appendImgPath = appendImgPath;
		this.conditionExistField = conditionExistField;
	}
}
