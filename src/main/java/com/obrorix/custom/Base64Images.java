package com.obrorix.custom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.obrorix.CommercialBreakSDKUtils;

public class Base64Images {
	
	/**
	 * The input must decode to a valid image, because a null bitmap makes resizedBitmap throw.
	 */
	public static Bitmap decodeBase64(String input) {

		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		
		return resizedBitmap(bitmap);
	}
	
	public static Bitmap resizedBitmap(Bitmap bitmapOrg) {
		DisplayMetrics displaymetrics = null;
		try {
			// Requires CommercialBreakSDKUtils.m_context to be set, since the density is read from
			// it below.
			displaymetrics = CommercialBreakSDKUtils.m_context.getResources().getDisplayMetrics();
		} catch (Exception e) {
		}
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		float densty_scale_width = displaymetrics.scaledDensity;
		float densty_scale_height = displaymetrics.scaledDensity;
		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(densty_scale_width / 2, densty_scale_height / 2);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
		
		return resizedBitmap;
	}
	
}
