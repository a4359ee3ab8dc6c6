/*
 * Builds a share picture by drawing configured text and image overlays onto a base image taken
 * from assets or a URL, then hands it to Android's share chooser. loadServerCfgFinish fills the
 * static m_cfgs table from a JSON array, using the server copy first and the local copy as
 * fallback. CreateBitmap looks up one ShareCfg by shareName and expands its entries against a
 * caller JSON object into a flat WhiteTextData list. It then draws that list in order while
 * tracking a running bottom edge, and stacks the finished segments vertically. activityInit must
 * run before any static method, since nearly all of them use mActivity. A callback name saved by
 * the share methods is run as script with argument 0 on the next onResume.
 */
package com.ixnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import com.manager.Logger;
import com.manager.SDKManager;
import com.manager.ScreenShotHelper;
import com.manager.service.SDKClass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IxneTra extends SDKClass {
	
	private static final String TAG = IxneTra.class.getSimpleName();
	/**
	 * Matched in onActivityResult; a matching, successful result starts a screenshot that is then
	 * shared.
	 */
	private static final int REQUEST_MEDIA_PROJECTION = 10387;
	
	/**
	 * Keyed by shareName, so reloading a config with the same name replaces the earlier entry.
	 */
	private static Map<String,ShareCfg>   m_cfgs = new HashMap<String,ShareCfg>();
	/**
	 * Only one pending callback is kept; each share call that sets it overwrites the previous
	 * name.
	 */
	private static String mShareCallBack = null;
	
	
	/**
	 * Assigned only by activityInit; the static helpers read it directly and need that call to
	 * have happened.
	 */
	private static Activity mActivity;
	
	/**
	 * Works in two phases: it first turns config plus JSON into a WhiteTextData list, then draws.
	 * It returns null on a missing permission, an unknown shareName, an unloadable base image, or
	 * any exception in either phase.
	 */
	public static Bitmap CreateBitmap(String shareName,String texts)
	{
		if(!checkPermission_WRITE_EXTERNAL_STORAGE())
		{
			return null;
		}
		ShareCfg cfg = FindShareCfg(shareName);
		if(cfg == null)
		{
			Logger.e(TAG, "find shareName:" + shareName + " not exist:");
			return null;
		}
		Vector<WhiteTextData> whiteTexts = new Vector<WhiteTextData>();
		Bitmap bitmap;
		try
		{
			// texts must parse as a JSON object, or the catch returns null. An "imgPath" key in it
			// replaces the configured base image.
			JSONObject json = new JSONObject(texts);
			String imgPath = cfg.imgPath;
			if(json.has("imgPath"))
			{
				imgPath = json.getString("imgPath");
			}
			bitmap = getImage(imgPath);
			if(bitmap == null)
			{
				Logger.e(TAG, "imgPath:" + imgPath + " not exist:");
				return null;
			}
			for(WhiteTextCfg white:cfg.whiteTexts)
			{
				// An entry with conditionExistField is skipped unless the caller JSON has that
				// key, which lets optional blocks vanish.
				if(white.conditionExistField != null && !json.has(white.conditionExistField) )
				{
					Logger.e(TAG, "find conditionExistField:" + white.conditionExistField + " not exist");
					continue;
				}
				// Image entries are queued before the readName check, so they need no readName.
				if(white.appendImgPath != null)
				{
					WhiteTextData data = new WhiteTextData(null,white.textCfg,white.appendImgPath);
					whiteTexts.add(data);
					continue;
				}
				if(!json.has(white.readName))
				{
					Logger.e(TAG, "find readName" + white.readName + " not exist");
					continue;
				}
				// A positive appendText queues that AppendTextCfg's fixed text before the field's
				// own text, so it is drawn first.
				if(white.appendText > 0)
				{
					AppendTextCfg appendTextCfg = FindAppendTextCfg(cfg,white.appendText);
					if(appendTextCfg == null)
					{
						Logger.e(TAG, "find AppendTextCfg" + white.appendText + " not exist");
						continue;
					}
					addWhiteTextData(whiteTexts,appendTextCfg.text,-1,null,appendTextCfg.textCfg);
				}
				
				// Optional per-field keys are built by prefixing readName. For readName "score",
				// "splitColorIndexscore": 2 with "splitColorscore": "#FF0000" recolours the third
				// character or piece.
				String colorKey = "splitColorIndex" + white.readName;
				int colorIndex = -1;
				if(json.has(colorKey))
				{
					colorIndex = json.getInt(colorKey);
				}
				colorKey = "splitColor" + white.readName;
				String splitColor = null;
				if(json.has(colorKey))
				{
					splitColor = json.getString(colorKey);
				}
				addWhiteTextData(whiteTexts,json.getString(white.readName),colorIndex,splitColor,white.textCfg);
			}
		}catch ( Exception e)
		{
			e.printStackTrace();
			Logger.e(TAG, "Exception:" + e);
			return null;
		}
		// Bottom of the content drawn so far in the current segment
		int bitmapHeight = 0;
		int bitmapWidth = bitmap.getWidth();
		try
		{
			Iterator<WhiteTextData> it = whiteTexts.iterator();
			Vector<Bitmap> splitVector = new Vector<Bitmap>();
			while (it.hasNext()) {
				WhiteTextData textData = it.next();
				TextCfg textCfg = textData.textCfg;
				String appendImgPath = textData.appendImgPath;
				// posX and posY both -1 (parseTextCfg's defaults) mark a segment break. The
				// current canvas is cut to bitmapHeight, or kept at full height if nothing was
				// drawn, and the appended image becomes the new canvas.
				if(appendImgPath != null && textCfg.posX == -1 && textCfg.posY == -1)
				{
					if(bitmapHeight <= 0)
					{
						bitmapHeight = bitmap.getHeight();
					}
					// The new bitmap uses the first base image's width. Drawing the old one at 0,0
					// keeps only rows above bitmapHeight: content ending at 600 on a 1000-tall
					// base gives a 600-tall segment.
					Bitmap resultImg = Bitmap.createBitmap(bitmapWidth, bitmapHeight,Bitmap.Config.ARGB_8888);
					Canvas imgCanvas = new Canvas(resultImg);
					imgCanvas.drawBitmap(bitmap, 0, 0, null);
					splitVector.add(resultImg);	
					bitmapHeight = 0;
					bitmap = getImage(textData.appendImgPath);
					Logger.e(TAG, "append img:" + textData.appendImgPath);
					continue;
				}
				
				if(appendImgPath != null)
				{
					// A positioned image overlay: it is scaled only when both imgWidth and
					// imgHeight are positive.
					Canvas canvas = new Canvas(bitmap);
					Bitmap overLayBitmap = getImage(textData.appendImgPath);
					if(textCfg.imgWidth > 0 && textCfg.imgHeight > 0)
					{
						overLayBitmap = resizeImage(overLayBitmap,textCfg.imgWidth,textCfg.imgHeight);
					}
					// posY below zero becomes 0. Any offsetY of 0 or more overrides posY with a
					// position relative to the previous item's bottom: a prior bottom of 420 and
					// offsetY 10 place this at y=430.
					int offsetY = textCfg.posY;
					if(offsetY < 0)
					{
						offsetY = 0;
					}
					if(textCfg.offsetY >= 0 )
					{
						offsetY = bitmapHeight + textCfg.offsetY;
					}
					canvas.drawBitmap(overLayBitmap, textCfg.posX, offsetY, null);
					// The bottom edge advances to this overlay's bottom, so a following offsetY
					// item stacks under it.
					bitmapHeight = offsetY + overLayBitmap.getHeight();
					continue;
				}
				
				Logger.e(TAG, "white text:" + textData.text);
				TextPaint textPaint = new TextPaint();
				textPaint.setAntiAlias(true); // 抗锯齿
				textPaint.setTextSize(textCfg.textSize);
				textPaint.setColor(Color.parseColor(textCfg.color));
				
				// "BOLD" and "NORMAL" pick the default typeface; any other value is loaded as a
				// font file from assets. A missing style or an unparsable color throws, which the
				// outer catch turns into a null result.
				if(textCfg.style.equals("BOLD"))
				{
					textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD)); // 粗体
				}
				else if(textCfg.style.equals("NORMAL"))
				{
					textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)); // 常规字体
				}
				else
				{	
					textPaint.setTypeface(Typeface.createFromAsset(mActivity.getResources().getAssets(),textCfg.style));
					
				}
				Layout.Alignment align = null;
				if(textCfg.align.equals("LEFT"))
				{
					align = Layout.Alignment.ALIGN_NORMAL; // 左对齐
				}
				else if(textCfg.align.equals("CENTER"))
				{
					align = Layout.Alignment.ALIGN_CENTER; // 居中对齐
				}
				else if(textCfg.align.equals("RIGHT"))
				{
					align = Layout.Alignment.ALIGN_OPPOSITE; // 右对齐
				}	
								
				//A linear layout that can be then drawn into a Canvas
				StaticLayout staticLayout = new StaticLayout(textData.text, textPaint,textCfg.maxWidth,align, 1.0F, textCfg.line_spacing, false);
				// Same vertical rule as the image overlay. StaticLayout wraps the text at
				// maxWidth, so getHeight below covers every wrapped line plus line_spacing extra
				// per line.
				int offsetY = textCfg.posY;
				if(offsetY < 0)
				{
					offsetY = 0;
				}
				if(textCfg.offsetY >= 0 )
				{
					offsetY = bitmapHeight + textCfg.offsetY;
				}
				// translate moves the origin, so the layout, which draws from 0,0, lands at posX,
				// offsetY.
				Canvas canvas = new Canvas(bitmap);
				canvas.translate(textCfg.posX, offsetY);
				staticLayout.draw(canvas);
				canvas.save();
				canvas.restore();
				Logger.e(TAG, "staticLayout.getHeight:" + staticLayout.getHeight());
				// Bottom edge after this text block, read by the next entry that uses offsetY.
				bitmapHeight = offsetY + staticLayout.getHeight();
			}
			
			// The last canvas always joins the list, so splitVector holds at least one bitmap and
			// the first next() below has an element.
			splitVector.add(bitmap);
			Iterator<Bitmap> it_split = splitVector.iterator();
			Bitmap resultImg = it_split.next();
			while (it_split.hasNext()) {
				Bitmap hanldeImg = it_split.next();
				// Each pass stacks the next segment under the result so far. Segments 600 and 800
				// tall give a 1400-tall image with the second at y=600. Width stays bitmapWidth,
				// so wider appended images are cut on the right.
				int height = resultImg.getHeight() + hanldeImg.getHeight();
				Bitmap bitmapTmp = Bitmap.createBitmap(bitmapWidth, height,Bitmap.Config.ARGB_8888);
				Canvas imgCanvas = new Canvas(bitmapTmp);
				imgCanvas.drawBitmap(resultImg, 0, 0, null);
				imgCanvas.drawBitmap(hanldeImg, 0, resultImg.getHeight(), null);
				resultImg = bitmapTmp;
			}
			return resultImg;
		}
		catch ( Exception e)
		{
			e.printStackTrace();
			Logger.e(TAG, "Exception:" + e);
			return null;
		}
	}
	
	/**
	 * Linear scan; with duplicate ids the first listed wins, and no match returns null.
	 */
	private static  AppendTextCfg FindAppendTextCfg(ShareCfg cfg,int id)
	{
		Iterator<AppendTextCfg> it = cfg.appendTexts.iterator();
		while (it.hasNext()) {
			AppendTextCfg textCfg = it.next();
			if(textCfg.id == id)
			{
				return textCfg;
			}
		}
		return null;
	}
	/**
	 * Compares each value's shareName rather than using the map key. It returns null until
	 * loadServerCfgFinish has stored a config.
	 */
	private static  ShareCfg FindShareCfg(String shareName)
	{
		for (Map.Entry<String, ShareCfg> entry : m_cfgs.entrySet()) {
			ShareCfg cfg = entry.getValue();
			if(cfg.shareName.equals(shareName))
			{
				return cfg;
			}
		}
	    return null;
	}
	/**
	 * With spacing of 0 or less, the whole text becomes one item sharing cloneBase unchanged.
	 * Otherwise each character, or each piece when split is set, gets its own clone with posX
	 * stepped by spacing. With posX 100, spacing 30 and "abc", the letters go to x=100, 130, 160,
	 * and colorIndex 1 with a color recolours "b".
	 */
	public static void addWhiteTextData(Vector<WhiteTextData> whiteTexts,String text,int colorIndex ,String spliteColor,TextCfg cloneBase) throws CloneNotSupportedException
	{
		if(cloneBase.spacing <= 0)
		{
			whiteTexts.add(new WhiteTextData(text,cloneBase,null));
			return ;
		}
		TextCfg cfg;
		if(cloneBase.split == null || cloneBase.split.equals(""))
		{
			for(int i = 0 ;i < text.length();++i)
			{
				cfg = (TextCfg)cloneBase.clone();
				cfg.posX = cloneBase.posX + cloneBase.spacing * i;	
				String textTmp = text.substring(i,i+1);
				if(colorIndex >= 0 && colorIndex == i && spliteColor != null)
				{
					cfg.color = spliteColor;
				}
				whiteTexts.add(new WhiteTextData(textTmp,cfg,null));
			}
			return ;
		}

		 // split is used as a regular expression by String.split, and trailing empty pieces are
		 // dropped. "12:30" split on ":" gives "12" and "30" at successive spacing steps.
		 String[] splits = text.split(cloneBase.split);
		 for(int i = 0 ;i < splits.length;++i)
		 {
				cfg = (TextCfg)cloneBase.clone();
				cfg.posX = cloneBase.posX + cloneBase.spacing * i;	
				if(colorIndex >= 0 && colorIndex == i && spliteColor != null)
				{
					cfg.color = spliteColor;
				}
				whiteTexts.add(new WhiteTextData(splits[i],cfg,null));
		 }
		
	}
	/**
	 * Asks PackageManager whether the app holds the storage write permission. On refusal, the
	 * toast is posted to the UI thread so this can run from any thread.
	 */
	public static boolean checkPermission_WRITE_EXTERNAL_STORAGE()
	{
		if((mActivity.getPackageManager().checkPermission(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				mActivity.getPackageName()) != PackageManager.PERMISSION_GRANTED))
		{
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mActivity,
							"没有存储权限，请前往设置！",
							Toast.LENGTH_SHORT).show();
				}
			});
			Logger.e(TAG, "android.permission.WRITE_EXTERNAL_STORAGE not exist");
			return false;
		}
		return true;
	}
	public static Bitmap getImage(String imgPath)
	{
		Logger.i(TAG, "imgPath:" + imgPath);
		InputStream is = null;
		try
		{
			// Any path containing "http" anywhere is fetched as a URL; everything else is opened
			// as an asset path.
			if(imgPath.indexOf("http") != -1)
			{
	    		URL url = new URL(imgPath);
	    		URLConnection conn = url.openConnection();
	    		conn.connect();
	    		is = conn.getInputStream();
			}
			else
			{
				is = mActivity.getResources().getAssets().open(imgPath);
			}           
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(TAG, "Exception:"+e);
		}
		Bitmap bitmap;
		if(is == null)
		{
			Logger.e(TAG, "imgPath:" + imgPath + " not exist:");
			return null;
		}
		else
		{
			try {
				// The decoded image is copied as mutable ARGB_8888, which Canvas needs in order to
				// draw on it in CreateBitmap.
				bitmap = BitmapFactory.decodeStream(is).copy(Bitmap.Config.ARGB_8888, true);
			} finally {
				// Closing the stream also releases the network connection it came from.
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * Joins the asset file's lines with no separators. An I/O error clears the partial text, so
	 * the result is an empty string.
	 */
	private String getJson(Context context,String fileName) {
		//将json数据变成字符串
        StringBuilder stringBuilder = new StringBuilder();
        //获得assets资源管理器    
        AssetManager assetManager = context.getAssets();
        //使用IO流读取json文件内容    
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(fileName)))) {
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e(TAG, "Exception:" + e);
            stringBuilder.delete(0, stringBuilder.length());
        }
        return stringBuilder.toString().trim();
	}
	
	/**
	 * Missing keys default to 0 for sizes and spacing, null for strings, and -1 for posX, posY and
	 * offsetY. CreateBitmap treats -1 offsetY as absolute placement and -1 posX plus posY on an
	 * image entry as a segment break.
	 */
	static public TextCfg parseTextCfg(JSONObject json) throws JSONException
	{

		int textSize = 0;
		if(json.has("textSize"))
		{
			textSize = json.getInt("textSize");
		}
		
		int maxWidth = 0;
		if(json.has("maxWidth"))
		{
			maxWidth = json.getInt("maxWidth");
		}
		
		String style = null;
		if(json.has("style"))
		{
			style = json.getString("style");
		}
		
		String color = null;
		if(json.has("color"))
		{
			color = json.getString("color");
		}
		
		String align = null;
		if(json.has("align"))
		{
			align = json.getString("align");
		}
		
		int posX = -1;
		if(json.has("posX"))
		{
			posX = json.getInt("posX");
		}
		
		int posY = -1;
		if(json.has("posY"))
		{
			posY = json.getInt("posY");
		}
		int offsetY = -1;
		if(json.has("offsetY"))
		{
			offsetY = json.getInt("offsetY");
		}
		
		int spacing = 0;
		if(json.has("spacing"))
		{
			spacing = json.getInt("spacing");
		}
		
		String split = null;
		if(json.has("split"))
		{
			split = json.getString("split");
		}
		int line_spacing = 0;
		if(json.has("line_spacing"))
		{
			line_spacing = json.getInt("line_spacing");
		}
		int iWidth = 0;
		if(json.has("imgWidth"))
		{
			iWidth = json.getInt("imgWidth");
		}
		int iHeight = 0;
		if(json.has("imgHeight"))
		{
			iHeight = json.getInt("imgHeight");
		}
		return new TextCfg(textSize,maxWidth,style,color,align,posX,posY,offsetY,spacing,split,line_spacing,iWidth,iHeight);
	}
	
	
	 /**
	  * Scales to exactly w by h without keeping the aspect ratio: 200x100 to 100x100 uses factors
	  * 0.5 and 1.0.
	  */
	 public static Bitmap resizeImage(Bitmap bitmap, int w, int h)
	 {
		 int width = bitmap.getWidth();
		 int height = bitmap.getHeight();

		 float scaleWidth = ((float) w) / width;
		 float scaleHeight = ((float) h) / height;

		 Matrix matrix = new Matrix();
		 matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	 }
	 
	public static void sendEmail(String title,String to)
	{
		// ACTION_SENDTO with a mailto URI limits the chooser to mail apps. title is shown as the
		// chooser heading.
		Intent data=new Intent(Intent.ACTION_SENDTO);  //发邮件的固定代码
		data.setData(Uri.parse("mailto:"+to)); //发送一个mailto:的URI，
		mActivity.startActivity(Intent.createChooser(data,title));	
	}
	 public static void sendMoreImage(ArrayList<Uri> imageUris,String title)
	 {
        // Sends every URI in one ACTION_SEND_MULTIPLE intent, declared as JPEG.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.setType("image/jpeg");
        mActivity.startActivity(Intent.createChooser(intent, "多图文件分享"));
	 }
	 public static int shareImage(String shareName,String texts,String title) {
		 // Passing null also clears any callback left pending by an earlier share, once the bitmap
		 // builds.
		 return shareImageByCallBack(shareName, texts, title, null);
	 }
	 /**
	  * Returns -1 if the bitmap cannot be built, leaving any earlier callback in place. It returns
	  * 0 once the chooser step is reached, even if shareImage then fails to store the image.
	  */
	 public static int shareImageByCallBack(String shareName,String texts,String title,String callBack)
	 {
		 Logger.i(TAG, "shareName:" + shareName + " texts:"+ texts 
		 		+ " title:" + title  + " callback:" + callBack + " enter");
		 Bitmap hanldeImg = CreateBitmap(shareName,texts);
		 if(hanldeImg == null)
		 {
			 Logger.e(TAG, "create bitmap fail");
			 return -1;
		 }
		 mShareCallBack = callBack;
		 shareImage(hanldeImg,title);
		 Logger.i(TAG, "shareName:" + shareName + " title:"+ title + " done");
		 return 0;
	 }
	public static void shareImage(Bitmap bitmap,String title)
	{
        // Stores the bitmap in the device image gallery; the content URI it returns is what the
        // receiving app reads as EXTRA_STREAM.
        String imageUri = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(), bitmap, null,null);
        if (imageUri == null) {
            Logger.e(TAG, "insert image fail");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
        mActivity.startActivity(Intent.createChooser(intent, title));
	}
	public static void shareText(String title,String text,String callback)
	{
		// The callback is stored before the chooser opens, so returning to this activity reports 0
		// whatever the user chose.
		mShareCallBack = callback;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        mActivity.startActivity(Intent.createChooser(intent, title));
	}
	
	@Override
	public void activityInit(Context context)
	{
	    // The context must be an Activity, or the cast throws.
	    mActivity = (Activity) context;
	}
	@Override
	public void loadServerCfgFinish()
	{
		try
		{
			// The config array is read under this class's simple name, from the server copy first
			// and the bundled local copy otherwise.
			JSONArray vector = SDKManager.getInstance().getServerCfgByJSONArray(TAG);
			if(vector == null)
			{
				vector = SDKManager.getInstance().getLocalCfgByJSONArray(TAG);
			}
			if(vector == null)
			{
				Logger.e(TAG, "read" + TAG + " not exist");
				return;
			}
			int cfgCount = vector.length();
			
			// Each entry needs shareName, imgPath, whiteTexts and appendTexts. A missing one
			// throws, which ends the loop but keeps the entries already stored.
			for(int i = 0;i < cfgCount;++i)
			{		
				JSONObject conf = vector.getJSONObject(i);
				String shareName = conf.getString("shareName");
				String imgPath = conf.getString("imgPath");
				ShareCfg cfg = new ShareCfg(shareName,imgPath);
				JSONArray white_table = conf.getJSONArray("whiteTexts");
				int itemCount = white_table.length();
				for(int j = 0;j < itemCount;++j)
				{
					JSONObject item = white_table.getJSONObject(j);
					String conditionExistField = null;
					if(item.has("conditionExistField"))
					{
						conditionExistField = item.getString("conditionExistField");
					}
					// Entries with appendImgPath become image items and ignore readName and
					// appendText.
					if(item.has("appendImgPath"))
					{
						String appendImgPath = item.getString("appendImgPath");
						cfg.whiteTexts.add(new WhiteTextCfg(0,null,parseTextCfg(item),appendImgPath,conditionExistField));
					}
					else
					{
						String readName = item.getString("readName");
						// 0 means no prefix text, since CreateBitmap only looks up values above
						// zero.
						int appendText = 0;
						if(item.has("appendText"))
						{
							appendText = item.getInt("appendText");
						}
						cfg.whiteTexts.add(new WhiteTextCfg(appendText,readName,parseTextCfg(item),null,conditionExistField));
					}
				}
				white_table = conf.getJSONArray("appendTexts");
				itemCount = white_table.length();
				for(int j = 0;j < itemCount;++j)
				{
					JSONObject item = white_table.getJSONObject(j);
					int id = item.getInt("id");
					String text = item.getString("text");
					cfg.appendTexts.add(new AppendTextCfg(id,text,parseTextCfg(item)));
				}
				m_cfgs.put(shareName, cfg);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(TAG, "Exception:" + e);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.i(TAG, "onActivityResult");
		// Only a matching request code with RESULT_OK and data starts a capture sized by the
		// design width and height, not the device's.
		if (requestCode == REQUEST_MEDIA_PROJECTION) {
		    if (resultCode == Activity.RESULT_OK && data != null) {
		        int screenWidth = SDKManager.getInstance().getDesignWidth();
		        int screenHeight = SDKManager.getInstance().getDesignHeight();

		        ScreenShotHelper.OnScreenShotListener listener = new ScreenShotHelper.OnScreenShotListener() {
					@Override
					public void onFinish(Bitmap bitmap) {
						 shareImage(bitmap,"nihao");
					}
				};
					ScreenShotHelper helper = new ScreenShotHelper(
							mActivity,
							resultCode, 
							data,
							screenWidth,
							screenHeight,
							listener);
					helper.startScreenShot();		        
		    }

		}
	}
	@Override
	public void onResume()
	{
		Logger.i(TAG, "onResume");
		// A stored name such as "onShared" is evaluated as "onShared(0);" and then cleared, so it
		// fires once on the first resume after the share.
		if(mShareCallBack != null)
		{
			String jsString = String.format(Locale.US, "%s(%d);",mShareCallBack,0);
			SDKManager.getInstance().evalString(jsString);
			mShareCallBack = null;
		}
	}
}
