package wq.myhomebutton.input;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends key events through a root shell session; each send returns 0 on success and 1 on any
 * exception.
 */
public class ShellKeyInjector {

	private Context context;

	private ShellSession shell = null;

	/**
	 * Once the last command has run, stdin goes to the Input program, not the shell.
	 */
	public class ShellSession {
		private Process process;
		private OutputStream stdin;

		ShellSession(String cmdString, String appDir) throws IOException {
			process = Runtime.getRuntime().exec(cmdString);
			stdin = process.getOutputStream();
			writeCommand("export LD_LIBRARY_PATH=/vendor/lib:/system/lib");

			// The jar chosen here must match the one getShell copied.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // ICS
				writeCommand("export CLASSPATH=" + appDir + "/input_40.jar");
			} else {
				writeCommand("export CLASSPATH=" + appDir + "/input_23.jar");
			}
			// exec replaces the shell, so every later writeCommand line is read as an Input
			// command.
			writeCommand("exec app_process " + appDir + " com.wq.inputtest.Input");
		}

		/**
		 * Each command ends with a newline and is flushed at once so it is sent right away.
		 */
		public void writeCommand(String cmd) throws IOException {
			cmd = cmd + "\n";
			stdin.write(cmd.getBytes("UTF-8"));
			stdin.flush();
		}
	}


	public ShellKeyInjector(Context context) {
		this.context = context;
	}

	public int sendKeycode(final int keycode) {
		try {
			getShell().writeCommand("keycode " + keycode);
			return 0;
		} catch (Exception e) {
			Log.e("MyHomeButton", e.getMessage());
			e.printStackTrace();
			return 1;
		}
	}

	public int sendKeyDown(int keycode, int metaState) {
		try {
			getShell().writeCommand("down " + keycode + " " + metaState);
			return 0;
		} catch (Exception e) {
			Log.e("MyHomeButton", e.getMessage());
			e.printStackTrace();
			return 1;
		}
	}

	public int sendKeyUp(int keycode) {
		try {
			getShell().writeCommand("up " + keycode);
			return 0;
		} catch (Exception e) {
			Log.e("MyHomeButton", e.getMessage());
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * Creates the session lazily on first use and reuses it afterward.
	 */
	public ShellSession getShell() throws IOException {
		byte buf[] = new byte[4096];
		File jarFile;
		InputStream is;
		int len;

		if (shell == null) {
			AssetManager assetMgr = context.getResources().getAssets();
			String appDir = context.getFilesDir().getAbsolutePath();

			// Copy the input jar from the assets into the app's files directory
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // ICS
				jarFile = new File (appDir+"/input_40.jar");
				is = assetMgr.open("input_40.jar");
			} else {
				jarFile = new File (appDir+"/input_23.jar");
				is = assetMgr.open("input_23.jar");
			}
			// Overwrites any earlier copy, so the jar matches the bundled asset.
			FileOutputStream os = new FileOutputStream(jarFile);
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			os.close();
			is.close();

			// Needs su; if it is missing, exec throws and the send methods return 1.
			shell = new ShellSession("su", appDir);
		}
		return shell;
	}
}
