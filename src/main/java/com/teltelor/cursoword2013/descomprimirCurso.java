/*
 * Unpacks a zip archive into a folder on a background thread and reports the outcome to the
 * activity that started it. onCreate starts an Unzipper thread. That thread reads the archive and
 * destination paths from the launching intent, extracts each entry, deletes the archive and posts
 * a success or failure message to mHandler. The handler runs on the UI thread, sets the activity
 * result and finishes the activity.
 */
package com.teltelor.cursoword2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class descomprimirCurso extends Activity {
	
	// handler para mensajes del proceso de descompresion
	private Thread DescThread;
	private static final int MSG_UNZIP_SUCCEEDED = 0;
	private static final int MSG_UNZIP_FAILED = 1;
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to that
	 * thread's looper and its callbacks run on the UI thread even though the messages come from
	 * the worker thread.
	 */
	private final Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_UNZIP_SUCCEEDED: onUnzipSucceeded(); break;
				case MSG_UNZIP_FAILED: onUnzipFailed((String) msg.obj); break;
				default: throw new IllegalArgumentException("Unknown message id " + msg.what);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// barra de titulo personalizada
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set through setFeatureInt after it.
		setContentView(R.layout.descomprimiendo);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.descomprimiendo_title);
		
		startDescompresion();
	}

	
	/**
	 * lanza el hilo encargado de descomprimir el curso
	 */
	public void startDescompresion () {
		DescThread = new Thread(new Unzipper(), "Unzipper");
		// One step below normal priority, so extraction gives way to the UI thread.
		DescThread.setPriority(Thread.NORM_PRIORITY - 1);
        DescThread.start();
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private String rutaLocal () {
		return getString(R.string.ruta_base) + getString(R.string.carpeta);
	}
	
	private void alerta (String titulo, String texto) {
		AlertDialog.Builder builder = new AlertDialog.Builder(descomprimirCurso.this);
    	builder.setMessage(texto)
    		.setCancelable(false)
    		.setTitle(titulo)
    		.setPositiveButton("Vale",
					new DialogInterface.OnClickListener() {@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();	
						}});
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
	private void onUnzipSucceeded() {
		Intent i;
		i = new Intent(descomprimirCurso.this, VerCurso.class);

		// RESULT_FIRST_USER tells the caller the extraction succeeded, while the failure path
		// sends RESULT_CANCELED with the same intent.
		setResult(RESULT_FIRST_USER, i); 
		finish();
		
	}
	
	private void onUnzipFailed(String reason) {
		Intent i;
		i = new Intent(descomprimirCurso.this, VerCurso.class);

		setResult(RESULT_CANCELED, i); 
		finish();
	}
	
	
	public class Unzipper implements Runnable {
		private String ZIPFILE;
		private String DESTINO;
		
		public static final String EXTRA_ZIPFILE = "ZIPFILE";
		public static final String EXTRA_DESTINO = "DESTINO";
		
		
		@Override
		public void run() {
			// The extras are read with literal keys that match EXTRA_ZIPFILE and EXTRA_DESTINO. If
			// one is missing, the field stays null and the File constructor throws, which is
			// reported as a failure.
			Intent i = getIntent();	
			this.ZIPFILE = i.getStringExtra("ZIPFILE");
			this.DESTINO = i.getStringExtra("DESTINO");
			try {
				unzip();
				// The archive is deleted only after every entry has been extracted. Any exception
				// skips the deletion and is passed on as the text from toString.
				borrarZip();
				reportSuccess();
			} catch (Exception e) {
				reportFailure(e.toString());
			}
		}
		
		private void borrarZip() throws IOException, Exception {
			File mZipFile = new File(this.ZIPFILE);
			mZipFile.delete();
		}
		
		private void unzip() throws ZipException, IOException, Exception {
	        ZipInputStream zis = null;
	        BufferedOutputStream dest = null;
	        int BUFFER_SIZE=2048;
	        byte[] data = new byte[BUFFER_SIZE];
	        
	        
	        prepararCarpeta(DESTINO);
	        // Computed after the folder is created, so it names an existing directory. It ends with
	        // the separator, so a sibling folder whose name starts the same does not match.
	        String destinoCanonico = new File(DESTINO).getCanonicalPath() + File.separator;
	        
	        try{     
	        	FileInputStream fis = new FileInputStream(ZIPFILE);      
	        	zis = new ZipInputStream(new BufferedInputStream(fis));          
	        	String destFN = null;
	        	ZipEntry entry = null;
		            
	        	while ((entry = zis.getNextEntry()) != null) {
	        		// This is plain string concatenation, so DESTINO is expected to end with a
	        		// separator. With DESTINO "/sdcard/c/" and entry "../x", the canonical form
	        		// "/sdcard/x/" does not start with "/sdcard/c/", so the check below throws
	        		// before anything is written.
	        		destFN = DESTINO+(entry.getName());
	        		// evita entradas que escriban fuera de la carpeta destino
	        		if (!(new File(destFN).getCanonicalPath() + File.separator).startsWith(destinoCanonico)) {
	        			zis.close();
	        			throw new ZipException("Entrada fuera de destino: " + entry.getName());
	        		}
	        		if(!entry.isDirectory()) {
	        			// The entry's folder is created here too, for archives without directory
	        			// entries.
	        			prepararCarpeta(new File(destFN).getParent());
	        			FileOutputStream fos = new FileOutputStream(destFN);
	        			dest = new BufferedOutputStream(fos, BUFFER_SIZE);
	                
	        			int count;
	        			// read returns -1 at the end of the current entry, not the end of the
	        			// archive. A 5000-byte entry is copied in chunks of 2048, 2048 and 904
	        			// bytes.
	        			while ((count = zis.read(data, 0, BUFFER_SIZE))!= -1)                
	        				dest.write(data, 0, count);
	                
	        			dest.flush();
	        			dest.close();
	        		} else {
	        			// es directorio
	        			prepararCarpeta(destFN);
	        		}

	        	}
	            zis.close(); 
	        } finally {
	        	// cierra lo que quede abierto si una entrada falla
	        	if (dest != null) dest.close();
	        	if (zis != null) zis.close();
	        }
		}
		
	    private void reportSuccess() {
	        mHandler.sendMessage(Message.obtain(mHandler, MSG_UNZIP_SUCCEEDED));
	    }
		/**
	     * Notifies the UI thread that the unzip failed.
	     * @param reason the reason for the failure
	     */
	    private void reportFailure(String reason) {
	        mHandler.sendMessage(Message.obtain(mHandler, MSG_UNZIP_FAILED, reason));
	    }
	    
		private void prepararCarpeta (String carpeta) {
			File fp;
			fp = new File(carpeta);
			// Folders that already exist are left alone, and mkdirs also creates any missing
			// parent folders.
			if (!fp.exists()) {
				// se crea la carpeta
				fp.mkdirs();
			}
		}
	}
	
}
