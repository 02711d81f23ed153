package uk.co.tallatro.www.TallatroHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import globalconfig.GlobalConfig;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class ScanQrCodeTest {

	/** Shows the caller's started scanner a QR image of the text and hands its result back. */
	private static void scan(Activity caller, String text) throws Exception {
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// Set modules become black (0) and the rest white, so the reader sees dark modules
				// on a light ground.
				image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		File file = File.createTempFile("qrcode", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		CaptureActivity.imagePath = file.getPath();
		// The caller must already have started the scanner for a result; this takes that request
		// and checks it targets CaptureActivity.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		ShadowActivity scanner = shadowOf(Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get());
		// Passing the started intent back lets Robolectric match the result to the caller's
		// request code and call its onActivityResult.
		shadowOf(caller).receiveResult(started.intent, scanner.getResultCode(), scanner.getResultIntent());
	}

	private static RegisterActivity scanOnRegisterScreen(String text) throws Exception {
		// No servers are needed here: scanning only fills fields.
		RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		screen.findViewById(R.id.btnScanQR).performClick();
		scan(screen, text);
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void registerScreenScanFillsDeviceNumberAndCode() throws Exception {
		RegisterActivity screen = scanOnRegisterScreen("version=2&o=0&d=FHL0006&v=666666");
		assertEquals("FHL0006", text(screen, R.id.REGISTER_DEVICE_NUMBER_EDIT));
		assertEquals("666666", text(screen, R.id.REGISTER_DEVICE_VERIFICATION_CODE_EDIT));
	}

	@Test
	public void addCameraDialogComesBackWithScannedCodeAndAdds() throws Exception {
		PlatformServer platform = PlatformServer.start(0, "127.0.0.1", 5060);
		String defaultUrl = GlobalConfig.platformUrl;
		GlobalConfig.platformUrl = platform.getUrl();
		try {
			// Logs in directly and puts the manager on the application, so VideoView opens as a
			// logged-in screen without the login screen.
			ConnectionManager manager = new ConnectionManager();
			manager.login("alice", "alice123");
			((IPCData) RuntimeEnvironment.getApplication()).setConnectionManager(manager);
			VideoView screen = Robolectric.buildActivity(VideoView.class).setup().get();
			screen.findViewById(R.id.btnAdd).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			scan(screen, "version=2&o=0&d=FHL0007&v=777777");
			// After the result, the add dialog comes back with the scanned serial and code filled
			// in.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("FHL0007", ((EditText) dialog.findViewById(R.id.ADD_CAMERA_SERIAL_NUMBER_EDITOR)).getText().toString());
			assertEquals("777777", ((EditText) dialog.findViewById(R.id.ADD_CAMERA_VERIFY_CODE)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Polls up to 100 times at 50 ms, about five seconds, for the success toast.
			for (int i = 0; i < 100 && !screen.getString(R.string.OPERATION_SUCCESS).equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(screen.getString(R.string.OPERATION_SUCCESS), ShadowToast.getTextOfLatestToast());
			assertTrue(platform.devicesOf("alice").contains("FHL0007"));
		} finally {
			GlobalConfig.platformUrl = defaultUrl;
			platform.stop();
		}
	}

	@Test
	public void registerScanReadsVersion1LongNamesAndLegacyForm() throws Exception {
		// Version 1 names every field in full; the one password fills both the password and its
		// confirmation.
		RegisterActivity screen = scanOnRegisterScreen("version=1&oemid=0&devicenumber=FHL0007"
				+ "&verificationcode=777777&USERNAME=carol&PASSWORD=carol123&EMAIL=carol@example.com");
		assertEquals("FHL0007", text(screen, R.id.REGISTER_DEVICE_NUMBER_EDIT));
		assertEquals("777777", text(screen, R.id.REGISTER_DEVICE_VERIFICATION_CODE_EDIT));
		assertEquals("carol", text(screen, R.id.REGISGER_USER_NAME_EDIT));
		assertEquals("carol123", text(screen, R.id.REGISTER_PASSWORD_EDIT));
		assertEquals("carol123", text(screen, R.id.REGISTER_PASSWORD_CONFIRMED_EDIT));
		assertEquals("carol@example.com", text(screen, R.id.REGISTER_EMAIL_EDIT));

		// The plain form has no keys, so the values are read by their position.
		screen = scanOnRegisterScreen("Tallatro&D&FHL0006&666666");
		assertEquals("FHL0006", text(screen, R.id.REGISTER_DEVICE_NUMBER_EDIT));
		assertEquals("666666", text(screen, R.id.REGISTER_DEVICE_VERIFICATION_CODE_EDIT));
	}

	private static void assertRefused(String code, int prompt) throws Exception {
		// Clears earlier toasts so that a prompt from a previous scan cannot satisfy this check;
		// the code doubles as the failure message.
		ShadowToast.reset();
		RegisterActivity screen = scanOnRegisterScreen(code);
		assertEquals(code, screen.getString(prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(code, "", text(screen, R.id.REGISTER_DEVICE_NUMBER_EDIT));
	}

	@Test
	public void registerScanRefusesForeignOemAndBadVersionAndAsksUpdateForNewer() throws Exception {
		// With the client's OEM id set to 7, o=8 is refused and o=7 accepted. A version the parser
		// cannot read is refused, and version 3 asks for an update.
		GlobalConfig.clientOEMID = "7";
		try {
			assertRefused("version=2&o=8&d=FHL0006&v=666666", R.string.INVALID_BARCODE);
			assertRefused("version=1&oemid=8&devicenumber=FHL0006&verificationcode=666666", R.string.INVALID_BARCODE);
			assertRefused("version=x&o=0&d=FHL0006&v=666666", R.string.INVALID_BARCODE);
			assertRefused("version=3&o=0&d=FHL0006&v=666666", R.string.UPDATE_PROMPT);
			RegisterActivity screen = scanOnRegisterScreen("version=2&o=7&d=FHL0006&v=666666");
			assertEquals("FHL0006", text(screen, R.id.REGISTER_DEVICE_NUMBER_EDIT));
		} finally {
			// Puts back "0", the OEM id the other scans here carry.
			GlobalConfig.clientOEMID = "0";
		}
	}
}
