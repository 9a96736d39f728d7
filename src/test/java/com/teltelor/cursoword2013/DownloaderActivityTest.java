/*
 * Runs DownloaderActivity end to end under Robolectric against a local HTTP server that serves a
 * fixed body at /cursoword2013.zip, with a status chosen per test and a request count. Storage is
 * emptied before and after each test through VerCursoTest's setup. lanzarDescarga starts VerCurso
 * with no course so that it hands over to the downloader, then builds the downloader from the
 * Intent VerCurso started. Since the download runs on a real thread, the tests poll for
 * isFinishing or the dialog.
 */
package com.teltelor.cursoword2013;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
	private static final byte[] ZIP = "contenido del zip".getBytes();
	private HttpServer servidor;
	private int estado = 200;
	private int peticiones;

	@Before
	public void arrancarServidor() throws Exception {
		new VerCursoTest().montarAlmacenamientoVacio();
		// A backlog of 0 lets the system pick its default.
		servidor = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		servidor.createContext("/cursoword2013.zip", intercambio -> {
			// Incremented on the server's own thread; the retry test expects exactly two requests.
			peticiones++;
			// For any other status, length -1 sends headers with no body, and the downloader fails
			// on the status before reading.
			intercambio.sendResponseHeaders(estado, estado == 200 ? ZIP.length : -1);
			intercambio.getResponseBody().write(estado == 200 ? ZIP : new byte[0]);
			intercambio.close();
		});
		servidor.start();
	}

	@After
	public void pararServidor() {
		servidor.stop(0);
		new VerCursoTest().montarAlmacenamientoVacio();
	}

	/** VerCurso sin curso lanza DownloaderActivity y termina: las dos. */
	private Activity[] lanzarDescarga() {
		Activity curso = Robolectric.buildActivity(VerCurso.class).setup().get();
		assertTrue(curso.isFinishing());
		Intent descarga = shadowOf(curso).getNextStartedActivity();
		assertEquals(DownloaderActivity.class.getName(), descarga.getComponent().getClassName());
		return new Activity[] {curso, Robolectric.buildActivity(DownloaderActivity.class, descarga).setup().get()};
	}

	@Test
	public void descargaElZipYVuelveAVerCurso() throws Exception {
		Activity[] a = lanzarDescarga();
		VerCursoTest.esperar(a[1]::isFinishing);
		assertArrayEquals(ZIP, Files.readAllBytes(new File(VerCursoTest.CARPETA, "cursoword2013.zip").toPath()));
		assertEquals(VerCurso.class.getName(), shadowOf(a[1]).getNextStartedActivity().getComponent().getClassName());
		// The record now holds "1.0", so ensureDownloaded returns true at once and its other
		// arguments go unused.
		assertTrue(DownloaderActivity.ensureDownloaded(a[0], "", "", "1.0", VerCursoTest.CARPETA, ""));
	}

	@Test
	public void unErrorMuestraElAvisoYReintentar() throws Exception {
		estado = 404;
		Activity[] a = lanzarDescarga();
		VerCursoTest.esperar(() -> VerCursoTest.dialogo() != null);
		assertEquals(a[1].getString(R.string.download_activity_download_stopped), shadowOf(VerCursoTest.dialogo()).getTitle());
		assertFalse(a[1].isFinishing());
		// The status changes before retry is pressed, so the second request gets the zip.
		estado = 200;
		VerCursoTest.pulsar(DialogInterface.BUTTON_POSITIVE);
		VerCursoTest.esperar(a[1]::isFinishing);
		assertEquals(2, peticiones);
		assertTrue(new File(VerCursoTest.CARPETA, "cursoword2013.zip").exists());
	}
}
