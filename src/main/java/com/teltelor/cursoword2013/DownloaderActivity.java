/*
 * Downloads the course zip on a background thread and, once the whole body is saved and the
 * version record written, relaunches the Intent that called ensureDownloaded. ensureDownloaded
 * compares the first line of .version with the expected version; on a mismatch it packs URL,
 * version, folder, user agent and the caller's Intent into extras and finishes the caller. The
 * Descargador thread reports progress, verification, success or failure to mHandler, which updates
 * the views on the main thread. The volatile cancelado flag, set in onDestroy, stops the copy loop
 * and suppresses further messages. A failure opens a dialog whose retry button starts a fresh
 * thread with the same extras.
 */
package com.teltelor.cursoword2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Descarga el curso la primera vez: VerCurso la lanza con ensureDownloaded y, cuando el zip ha
 * llegado entero, se vuelve a lanzar VerCurso para que lo descomprima.
 */
public class DownloaderActivity extends Activity {
	
	/**
	 * All the download parameters travel as extras, so a retry needs no other state.
	 */
	private static final String EXTRA_TEXTO = "com.teltelor.cursoword2013.TEXTO";
	private static final String EXTRA_URL = "com.teltelor.cursoword2013.URL";
	private static final String EXTRA_VERSION = "com.teltelor.cursoword2013.VERSION";
	private static final String EXTRA_RUTA = "com.teltelor.cursoword2013.RUTA";
	private static final String EXTRA_USER_AGENT = "com.teltelor.cursoword2013.USER_AGENT";
	private static final String EXTRA_INTENT = "com.teltelor.cursoword2013.INTENT";
	// registro de la version descargada, dentro de la carpeta de datos
	private static final String ARCHIVO_VERSION = ".version";
	/**
	 * Also sets how often progress is reported: at most one message per read of up to 8192 bytes.
	 */
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * Written on the main thread and read by the download thread before each read, hence volatile.
	 */
	private volatile boolean cancelado;
	private TextView mProgreso;
	private TextView mTiempoRestante;
	/**
	 * MSG_PROGRESO carries a long[3] and MSG_DOWNLOAD_FAILED carries e.toString() as obj; the
	 * other two carry nothing.
	 */
	private static final int MSG_PROGRESO = 0;
	private static final int MSG_VERIFICANDO = 1;
	private static final int MSG_DOWNLOAD_SUCCEEDED = 2;
	private static final int MSG_DOWNLOAD_FAILED = 3;
	// handler para mensajes del proceso de descarga
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the looper of the thread that builds the activity,
			// so these view updates run on the UI thread.
			switch (msg.what) {
				case MSG_PROGRESO: mostrarProgreso((long[]) msg.obj); break;
				case MSG_VERIFICANDO: mProgreso.setText(R.string.download_activity_verifying); break;
				case MSG_DOWNLOAD_SUCCEEDED: onDownloadSucceeded(); break;
				case MSG_DOWNLOAD_FAILED: onDownloadFailed((String) msg.obj); break;
				default: throw new IllegalArgumentException("Unknown message id " + msg.what);
			}
		}
	};
	
	/**
	 * Devuelve true si dataPath guarda el registro de configVersion. Si no, lanza la descarga
	 * (que al terminar vuelve a lanzar el Intent de activity), cierra activity y devuelve false.
	 */
	public static boolean ensureDownloaded(Activity activity, String customText, String url,
			String configVersion, String dataPath, String userAgent) {
		// A missing or unreadable record makes leerVersion return null, which never equals
		// configVersion, so the download starts; configVersion itself must not be null.
		if (configVersion.equals(leerVersion(dataPath))) {
			return true;
		}
		Intent i = new Intent(activity, DownloaderActivity.class);
		i.putExtra(EXTRA_TEXTO, customText);
		i.putExtra(EXTRA_URL, url);
		i.putExtra(EXTRA_VERSION, configVersion);
		i.putExtra(EXTRA_RUTA, dataPath);
		i.putExtra(EXTRA_USER_AGENT, userAgent);
		// The caller's own Intent is kept so that onDownloadSucceeded can start it again.
		i.putExtra(EXTRA_INTENT, activity.getIntent());
		activity.startActivity(i);
		activity.finish();
		return false;
	}
	
	/**
	 * Borra la carpeta de datos con todo su contenido, registro incluido.
	 */
	public static void deleteData(String dataPath) {
		borrar(new File(dataPath));
	}
	
	private static void borrar(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion there.
		File[] hijos = f.listFiles();
		if (hijos != null) {
			for (File hijo : hijos) {
				borrar(hijo);
			}
		}
		// Children are removed first because File.delete fails on a non-empty folder; a false
		// result is not checked.
		f.delete();
	}
	
	private static String leerVersion(String dataPath) {
		// Only the first line counts; a missing file throws FileNotFoundException, an IOException,
		// so the result is null.
		try (BufferedReader bf = new BufferedReader(new FileReader(new File(dataPath, ARCHIVO_VERSION)))) {
			return bf.readLine();
		} catch (IOException e) {
			return null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// barra de titulo personalizada
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.downloader);
		// requestWindowFeature has to come before setContentView, or Android throws.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.downloader_title);
		
		((TextView) findViewById(R.id.customText)).setText(getIntent().getStringExtra(EXTRA_TEXTO));
		mProgreso = (TextView) findViewById(R.id.progress);
		mTiempoRestante = (TextView) findViewById(R.id.time_remaining);
		// Cancelling only finishes; onDestroy then raises cancelado for the thread.
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		startDescarga();
	}
	
	@Override
	protected void onDestroy() {
		// el hilo de descarga se para en el siguiente bloque
		cancelado = true;
		super.onDestroy();
	}
	
	/**
	 * lanza el hilo encargado de descargar el curso
	 */
	private void startDescarga() {
		// A new Descargador is created on every retry, and its FileOutputStream truncates the
		// earlier partial file.
		mTiempoRestante.setText(R.string.download_activity_time_remaining_unknown);
		Thread DescargaThread = new Thread(new Descargador(), "Descargador");
		DescargaThread.setPriority(Thread.NORM_PRIORITY - 1);
		DescargaThread.start();
	}
	
	private void mostrarProgreso(long[] p) {
		// p: bytes recibidos, bytes anunciados (-1 si no se sabe) y milisegundos transcurridos
		mProgreso.setText(getString(R.string.download_activity_progress, p[0] / 1024, p[1] / 1024));
		// p[1] is -1 when the server sent no Content-Length; p[0] is at least 1, since a blocking
		// read into a non-empty buffer returns at least one byte.
		if (p[1] < 0 || p[2] <= 0) {
			mTiempoRestante.setText(R.string.download_activity_time_remaining_unknown);
			return;
		}
		// Remaining bytes times milliseconds per received byte, in seconds; multiplying first
		// keeps precision. Example: 1,000,000 of 4,000,000 bytes after 20,000 ms gives 3,000,000 *
		// 20000 / 1,000,000 / 1000 = 60 s, which the minutes branch shows as 1.
		long s = (p[1] - p[0]) * p[2] / p[0] / 1000;
		String tiempo;
		// Integer division truncates: 119 s shows as 1 minute.
		if (s < 60) {
			tiempo = getString(R.string.download_activity_time_remaining_seconds, s);
		} else if (s < 3600) {
			tiempo = getString(R.string.download_activity_time_remaining_minutes, s / 60);
		} else if (s < 86400) {
			tiempo = getString(R.string.download_activity_time_remaining_hours, s / 3600);
		} else {
			tiempo = getString(R.string.download_activity_time_remaining_days, s / 86400);
		}
		mTiempoRestante.setText(getString(R.string.download_activity_time_remaining, tiempo));
	}
	
	private void onDownloadSucceeded() {
		// VerCurso vuelve a empezar y descomprime el zip
		startActivity((Intent) getIntent().getParcelableExtra(EXTRA_INTENT));
		finish();
	}
	
	private void onDownloadFailed(String reason) {
		// Not cancelable, so the user must choose retry, which keeps this activity, or quit.
		new AlertDialog.Builder(this)
			.setTitle(R.string.download_activity_download_stopped)
			.setMessage(reason)
			.setCancelable(false)
			.setPositiveButton(R.string.download_activity_retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startDescarga();
				}
			})
			.setNegativeButton(R.string.download_activity_quit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.create().show();
	}
	
	private class Descargador implements Runnable {
		
		@Override
		public void run() {
			Intent i = getIntent();
			String ruta = i.getStringExtra(EXTRA_RUTA);
			try {
				descargar(i.getStringExtra(EXTRA_URL), ruta, i.getStringExtra(EXTRA_USER_AGENT));
				// The record is written only after a complete, uncancelled download;
				// ensureDownloaded checks nothing else, so a failed or cancelled run leaves no
				// record and the next launch downloads again.
				if (!cancelado) {
					try (FileWriter registro = new FileWriter(new File(ruta, ARCHIVO_VERSION))) {
						registro.write(i.getStringExtra(EXTRA_VERSION));
					}
					mHandler.sendEmptyMessage(MSG_DOWNLOAD_SUCCEEDED);
				}
			} catch (Exception e) {
				// Any exception, HTTP errors and short bodies included, becomes the dialog text;
				// after cancellation nothing is posted to the finishing activity.
				if (!cancelado) {
					mHandler.sendMessage(Message.obtain(mHandler, MSG_DOWNLOAD_FAILED, e.toString()));
				}
			}
		}
		
		/**
		 * Guarda el cuerpo de la respuesta en ruta, con el nombre de archivo de la url.
		 */
		private void descargar(String url, String ruta, String userAgent) throws IOException {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestProperty("User-Agent", userAgent);
			try {
				// getResponseCode sends the request; any status other than 200 fails with its code
				// and message.
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
				}
				// -1 when the length is unknown, which disables the final length check.
				long total = con.getContentLengthLong();
				new File(ruta).mkdirs();
				byte[] data = new byte[BUFFER_SIZE];
				long recibidos = 0;
				long inicio = System.currentTimeMillis();
				// se cierran tambien si la conexion se corta a medias
				try (InputStream in = con.getInputStream();
						FileOutputStream out = new FileOutputStream(new File(ruta, url.substring(url.lastIndexOf('/') + 1)))) {
					int count;
					while (!cancelado && (count = in.read(data)) != -1) {
						out.write(data, 0, count);
						recibidos += count;
						// Each message gets a new array because the main thread reads it later; a
						// shared array could be overwritten before it is shown.
						mHandler.sendMessage(Message.obtain(mHandler, MSG_PROGRESO,
								new long[] {recibidos, total, System.currentTimeMillis() - inicio}));
					}
				}
				mHandler.sendEmptyMessage(MSG_VERIFICANDO);
				// A cancelled run is never reported as short. Example: 60 bytes of an announced
				// 100 throws "Recibidos 60 de 100 bytes".
				if (total >= 0 && recibidos != total && !cancelado) {
					throw new IOException("Recibidos " + recibidos + " de " + total + " bytes");
				}
			} finally {
				// Runs after any exception too, releasing the connection.
				con.disconnect();
			}
		}
	}
}
