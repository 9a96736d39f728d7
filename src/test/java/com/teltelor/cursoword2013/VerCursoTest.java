/*
 * Checks VerCurso under Robolectric by writing course files under CARPETA, building the activity
 * and reading what its WebView was told to load. Package-visible helpers (emptying storage,
 * pressing a dialog button, polling while the main looper runs) are shared with
 * DownloaderActivityTest. Robolectric's WebView neither loads pages nor calls its client, so
 * terminarCarga replays the history entry and onPageFinished, and deslizar sends raw touch pairs.
 * The tests then assert the loaded URLs, the saved last page, dialogs, toasts, vibration and
 * started intents.
 */
package com.teltelor.cursoword2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VerCursoTest {
	/**
	 * A relative path; the tests expect every URL VerCurso loads from the course to begin with
	 * URL_CARPETA.
	 */
	static final String CARPETA = "sdcard/CursoWord2013/";
	static final String URL_CARPETA = "file:///" + CARPETA;

	/**
	 * Runs before and after every test, and DownloaderActivityTest calls it too, so each test
	 * starts with no course and mounted storage.
	 */
	@Before
	@After
	public void montarAlmacenamientoVacio() {
		DownloaderActivity.deleteData(CARPETA);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Pulsa un boton del ultimo dialogo, y deja que su click llegue. */
	static void pulsar(int boton) {
		// The button's listener arrives as a posted message, hence the idle.
		dialogo().getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Deja correr el hilo principal hasta que se cumple hecho, o pasan 10 segundos. */
	static void esperar(BooleanSupplier hecho) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 s; on timeout it returns quietly and the caller's
		// next assert fails.
		for (int i = 0; i < 1000 && !hecho.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** El curso ya descargado: el registro de la descarga y las paginas dadas, nombre y contenido. */
	private static void escribirCurso(String... paginas) throws IOException {
		new File(CARPETA).mkdirs();
		// The same version the download test writes and then confirms with ensureDownloaded, so
		// VerCurso treats the course as downloaded.
		Files.writeString(new File(CARPETA, ".version").toPath(), "1.0");
		// Arguments come in pairs of name then content; escribirCurso("a.htm", "x") writes one
		// file, and no arguments write only the record.
		for (int i = 0; i < paginas.length; i += 2) {
			File f = new File(CARPETA, paginas[i]);
			// Creates subfolders such as secuencias/.
			f.getParentFile().mkdirs();
			Files.writeString(f.toPath(), paginas[i + 1]);
		}
	}

	private static String pagina(String variables) {
		// The variables go in a head script, where VerCurso reads previous, next and home.
		return "<html><head><script>" + variables + "</script></head><body>Texto</body></html>";
	}

	private static void escribirCursoConPaginas() throws IOException {
		// index.htm has no variables; p01_a.htm points back to index, forward to p02_b and home to
		// indice_1; the video page embeds an external iframe.
		escribirCurso("index.htm", pagina(""),
				"p01_a.htm", pagina("var previous = \"index.htm\"; var next = \"p02_b.htm\"; var home = \"indice_1.htm\";"),
				"secuencias/p01_video.htm", "<iframe src=\"http://video.example/v1\"></iframe>");
	}

	private static Activity iniciar() {
		return Robolectric.buildActivity(VerCurso.class).setup().get();
	}

	private static WebView navegador(Activity a) {
		return a.findViewById(R.id.navegador);
	}

	private static String cargada(Activity a) {
		return shadowOf(navegador(a)).getLastLoadedUrl();
	}

	private static String ultimaVisitada() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("VerCurso", Context.MODE_PRIVATE)
				.getString("ultima_visitada", null);
	}

	/** Lo que hace el WebView real al terminar de cargar una pagina. */
	private static void terminarCarga(Activity a, String pagina) {
		// Robolectric's WebView records neither history nor page finish by itself.
		WebView web = navegador(a);
		shadowOf(web).pushEntryToHistory(URL_CARPETA + pagina);
		shadowOf(web).getWebViewClient().onPageFinished(web, URL_CARPETA + pagina);
	}

	private static void deslizar(Activity a, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		// Down and up 100 ms apart; a drag from x 300 to x 20 at nearly the same height counts as
		// a leftward swipe in the tests below.
		navegador(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		navegador(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	static AlertDialog dialogo() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void sinTarjetaMuestraElAvisoYSuBotonCierra() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Activity a = iniciar();
		assertEquals(a.getString(R.string.e_no_sdcard_title), shadowOf(dialogo()).getTitle());
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The undo item must be handled even when there is no WebView.
		assertTrue("volver sin navegador no cierra la app", a.onOptionsItemSelected(menu.findItem(R.id.action_undo)));
		pulsar(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/** Lanza VerCurso con el zip dado y sin index.htm, y le devuelve el resultado de descomprimirCurso. */
	private static Activity descomprimir(byte[] zip, int resultado) throws Exception {
		// Clearing and writing only the record leaves no index.htm, so VerCurso starts
		// descomprimirCurso for a result with request code 1.
		DownloaderActivity.deleteData(CARPETA);
		escribirCurso();
		Files.write(new File(CARPETA, "cursoword2013.zip").toPath(), zip);
		Activity curso = iniciar();
		IntentForResult i = shadowOf(curso).getNextStartedActivityForResult();
		assertEquals(1, i.requestCode);
		Activity desc = Robolectric.buildActivity(descomprimirCurso.class, i.intent).setup().get();
		esperar(desc::isFinishing);
		assertEquals(resultado, shadowOf(desc).getResultCode());
		// Delivers the extractor's result to VerCurso as Android would.
		shadowOf(curso).receiveResult(i.intent, resultado, shadowOf(desc).getResultIntent());
		return curso;
	}

	@Test
	public void descomprimeElZipYCargaElIndice() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("index.htm"));
		zip.write("<html>Indice</html>".getBytes());
		zip.putNextEntry(new ZipEntry("secuencias/"));
		zip.putNextEntry(new ZipEntry("secuencias/p01_video.htm"));
		zip.write("<iframe src=\"http://video.example/v1\">".getBytes());
		// sin entrada de su carpeta
		zip.putNextEntry(new ZipEntry("imagenes/logo.png"));
		zip.close();
		Activity curso = descomprimir(bytes.toByteArray(), Activity.RESULT_FIRST_USER);
		assertTrue(new File(CARPETA, "secuencias/p01_video.htm").exists());
		assertTrue(new File(CARPETA, "imagenes/logo.png").exists());
		assertFalse(new File(CARPETA, "cursoword2013.zip").exists());
		assertEquals(URL_CARPETA + "index.htm", cargada(curso));

		// un zip cortado se guarda y muestra la pagina de curso no encontrado
		byte[] cortado = Arrays.copyOf(bytes.toByteArray(), 60);
		curso = descomprimir(cortado, Activity.RESULT_CANCELED);
		assertTrue(new File(CARPETA, "cursoword2013.zip").exists());
		assertEquals("file:///android_asset/noencontrado.htm", cargada(curso));
	}

	@Test
	public void vuelveALaUltimaPaginaYPoneElAnuncio() throws Exception {
		escribirCursoConPaginas();
		// commit writes synchronously, so VerCurso reads the value as it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("VerCurso", Context.MODE_PRIVATE)
				.edit().putString("ultima_visitada", "p01_a.htm").commit();
		Activity a = iniciar();
		assertEquals(URL_CARPETA + "p01_a.htm", cargada(a));
		// The ad container's first child is the com.google.ads AdView.
		assertTrue(((LinearLayout) a.findViewById(R.id.anuncios)).getChildAt(0) instanceof AdView);

		// lo guardado que no es una pagina del curso se cambia por el indice
		RuntimeEnvironment.getApplication().getSharedPreferences("VerCurso", Context.MODE_PRIVATE)
				.edit().putString("ultima_visitada", "otra.html").commit();
		assertEquals(URL_CARPETA + "index.htm", cargada(iniciar()));
	}

	@Test
	public void pasaPaginasDeslizandoYConElMenu() throws Exception {
		escribirCursoConPaginas();
		Activity a = iniciar();
		// No page has finished loading yet, so there are no previous or next variables and the
		// swipe does nothing.
		deslizar(a, 300, 100, 20, 110);
		assertEquals("antes de cargar no hay a donde ir", URL_CARPETA + "index.htm", cargada(a));
		terminarCarga(a, "p01_a.htm");
		// A 300 px vertical drag, then a tap with no movement.
		deslizar(a, 100, 100, 100, 400);
		deslizar(a, 100, 100, 100, 100);
		assertEquals("ni arrastrar en vertical ni tocar pasan de pagina", URL_CARPETA + "index.htm", cargada(a));
		// With p01_a.htm finished, a leftward swipe follows its next variable, saves the page name
		// and vibrates for 50 ms.
		deslizar(a, 300, 100, 20, 110);
		assertEquals(URL_CARPETA + "p02_b.htm", cargada(a));
		assertEquals("p02_b.htm", ultimaVisitada());
		assertEquals(50, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// A rightward swipe follows previous.
		deslizar(a, 20, 100, 300, 90);
		assertEquals(URL_CARPETA + "index.htm", cargada(a));

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.action_avanzar));
		assertEquals(URL_CARPETA + "p02_b.htm", cargada(a));
		a.onOptionsItemSelected(menu.findItem(R.id.action_retroceder));
		assertEquals(URL_CARPETA + "index.htm", cargada(a));
		// indice follows the home variable, and remove loads comprar.htm.
		a.onOptionsItemSelected(menu.findItem(R.id.action_indice));
		assertEquals(URL_CARPETA + "indice_1.htm", cargada(a));
		a.onOptionsItemSelected(menu.findItem(R.id.action_remove));
		assertEquals(URL_CARPETA + "comprar.htm", cargada(a));
		// index.htm has no home variable, so indice falls back to the index.
		terminarCarga(a, "index.htm");
		a.onOptionsItemSelected(menu.findItem(R.id.action_indice));
		assertEquals("sin var home, el indice", URL_CARPETA + "index.htm", cargada(a));
		// History holds p01_a.htm then index.htm, so undo goes back to p01_a.htm.
		a.onOptionsItemSelected(menu.findItem(R.id.action_undo));
		assertEquals(URL_CARPETA + "p01_a.htm", navegador(a).getOriginalUrl());
	}

	@Test
	public void abreLosEnlacesDondeTocan() throws Exception {
		escribirCursoConPaginas();
		Activity a = iniciar();
		WebView web = navegador(a);
		WebViewClient cliente = shadowOf(web).getWebViewClient();
		// A web address outside the course returns true, keeping it out of the WebView, and goes
		// out as ACTION_VIEW.
		assertTrue(cliente.shouldOverrideUrlLoading(web, "http://www.example.com/"));
		Intent fuera = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, fuera.getAction());
		assertEquals("http://www.example.com/", fuera.getDataString());

		String video = URL_CARPETA + "secuencias/p01_video.htm";
		// A page under secuencias/ first asks through a dialog: the negative button opens nothing,
		// the positive one opens the iframe's address.
		assertTrue(cliente.shouldOverrideUrlLoading(web, video));
		assertEquals(a.getString(R.string.aviso_youtube_title), shadowOf(dialogo()).getTitle());
		pulsar(DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(cliente.shouldOverrideUrlLoading(web, video));
		pulsar(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://video.example/v1", shadowOf(a).getNextStartedActivity().getDataString());
		AlertDialog avisado = dialogo();
		assertTrue(cliente.shouldOverrideUrlLoading(web, video));
		assertEquals("el aviso sale solo la primera vez", avisado, dialogo());
		assertEquals("http://video.example/v1", shadowOf(a).getNextStartedActivity().getDataString());

		// A course page returns false so the WebView loads it, and its name after the folder,
		// fragment included, is saved.
		assertFalse(cliente.shouldOverrideUrlLoading(web, URL_CARPETA + "p01_a.htm#parte"));
		assertEquals("p01_a.htm#parte", ultimaVisitada());
	}

	@Test
	public void alertasErroresYTeclaAtras() throws Exception {
		escribirCursoConPaginas();
		Activity a = iniciar();
		WebView web = navegador(a);
		boolean[] confirmado = {false};
		// The callback records whether the alert was confirmed.
		JsResult resultado = new JsResult(r -> confirmado[0] = r.getResult());
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, URL_CARPETA + "index.htm", "Hola", resultado));
		assertEquals("EjemploCursos", shadowOf(dialogo()).getTitle());
		assertEquals("Hola", shadowOf(dialogo()).getMessage());
		pulsar(DialogInterface.BUTTON_POSITIVE);
		assertTrue(confirmado[0]);

		// The toast is "ERROR. " followed by the description; the code -2 does not appear in it.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "sin red", URL_CARPETA + "index.htm");
		assertEquals("ERROR. sin red", ShadowToast.getTextOfLatestToast());

		terminarCarga(a, "index.htm");
		terminarCarga(a, "p01_a.htm");
		// With two pages in history, back is consumed and returns to the earlier one.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(URL_CARPETA + "index.htm", web.getOriginalUrl());
	}
}
