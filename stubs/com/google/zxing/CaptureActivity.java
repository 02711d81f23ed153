/*
 * Stand-in for the QR scanner screen, com.google.zxing.CaptureActivity (its source is not served).
 * The device camera is an image file: the one imagePath names, set before the screen starts. The
 * screen decodes the QR code in it with zxing core and returns the text as the BARCODE extra with
 * result code 0, as its callers read it; an image with no code returns nothing (a cancel).
 */
package com.google.zxing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {
	/** The image file the camera would see. */
	public static String imagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode();
		if (text != null) {
			setResult(0, new Intent().putExtra("BARCODE", text));
		}
		finish();
	}

	private static String decode() {
		try {
			BufferedImage image = imagePath == null ? null : ImageIO.read(new File(imagePath));
			if (image == null) {
				return null;
			}
			int width = image.getWidth();
			int height = image.getHeight();
			int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			return new QRCodeReader().decode(bitmap).getText();
		} catch (IOException | ReaderException e) {
			return null;
		}
	}
}
