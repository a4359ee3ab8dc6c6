package com.ixnetra;

import java.util.ArrayList;
import java.util.List;

/**
 * One named share image: its base image and what is drawn on it.
 */
class ShareCfg {
	final String shareName;
	final String imgPath;
	final List<WhiteTextCfg> whiteTexts = new ArrayList<WhiteTextCfg>();
	final List<AppendTextCfg> appendTexts = new ArrayList<AppendTextCfg>();

	ShareCfg(String shareName, String imgPath) {
		this.shareName = shareName;
		this.imgPath = imgPath;
	}
}
