package com.ixnetra;

/**
 * How a text or image entry is drawn; cloned for each piece of a spaced or split text.
 */
public class TextCfg implements Cloneable {
	int textSize;
	int maxWidth;
	String style;
	String color;
	String align;
	int posX;
	int posY;
	int offsetY;
	int spacing;
	String split;
	int line_spacing;
	int imgWidth;
	int imgHeight;

	TextCfg(int textSize, int maxWidth, String style, String color, String align, int posX, int posY,
			int offsetY, int spacing, String split, int line_spacing, int imgWidth, int imgHeight) {
		this.textSize = textSize;
		this.maxWidth = maxWidth;
		this.style = style;
		this.color = color;
		this.align = align;
		this.posX = posX;
		this.posY = posY;
		this.offsetY = offsetY;
		this.spacing = spacing;
		this.split = split;
		this.line_spacing = line_spacing;
		this.imgWidth = imgWidth;
		this.imgHeight = imgHeight;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
