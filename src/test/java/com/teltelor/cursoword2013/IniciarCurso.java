/*
 * A single test loop keeps a stack of live activities next to the IntentForResult that launched
 * each one. After letting the app's threads finish, it prints the top screen, then either launches
 * what that screen started, or pops a finished screen and hands its result to the one below, or
 * stops once the top screen is neither starting anything nor finishing. lanzar, esperar and
 * mostrar are the launch, wait and print steps of that loop.
 */
package com.teltelor.cursoword2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

/**
 * Arranque de la app, con Robolectric como anfitrion: hace la parte del dispositivo y nada mas.
 * Monta el almacenamiento externo, lanza VerCurso con su intent de lanzador y, como Android,
 * lanza cada actividad que lance la que corre (y le devuelve su resultado si la lanzo para
 * recibirlo), deja terminar sus hilos y muestra cada pantalla.
 * No es un test: se ejecuta con el servidor del curso, como dice el README:
 * python3 stubs/servidor_curso.py mvn -q test -Dtest=IniciarCurso
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarCurso {
	// actividades en marcha, la de arriba en pantalla, con el intent que lanzo cada una
	private final Deque<Activity> pila = new ArrayDeque<>();
	/**
	 * Pushed and popped together with pila, so the top of each deque belongs to the same activity.
	 */
	private final Deque<IntentForResult> lanzadas = new ArrayDeque<>();
	/**
	 * Captured when the test object is built, before the app starts any thread, so esperar can
	 * tell the app's threads apart.
	 */
	private final Set<Thread> hilosIniciales = Thread.getAllStackTraces().keySet();
	private AlertDialog ultimoDialogo;

	@Test
	public void iniciar() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String paquete = RuntimeEnvironment.getApplication().getPackageName();
		// requestCode -1 marks a plain start, so no result is passed back when it ends.
		lanzar(new IntentForResult(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(paquete), -1, null));
		while (!pila.isEmpty()) {
			Activity actual = pila.peek();
			esperar();
			mostrar(actual);
			IntentForResult siguiente = shadowOf(actual).getNextStartedActivityForResult();
			if (siguiente != null) {
				lanzar(siguiente);
			} else if (actual.isFinishing()) {
				pila.pop();
				IntentForResult lanzada = lanzadas.pop();
				// Only launches with a non-negative requestCode get their result delivered.
				if (lanzada.requestCode >= 0 && !pila.isEmpty()) {
					shadowOf(pila.peek()).receiveResult(lanzada.intent, shadowOf(actual).getResultCode(),
							shadowOf(actual).getResultIntent());
				}
			} else {
				// The top screen is still running and started nothing, so it waits for input and
				// the run ends.
				return;
			}
		}
	}

	private void lanzar(IntentForResult i) throws Exception {
		// An implicit intent, such as a link opened in a browser, names no component and is only
		// printed.
		if (i.intent.getComponent() == null) {
			System.out.println("Abre otra app: " + i.intent);
			return;
		}
		// las que ya terminaron salen de la pila
		while (!pila.isEmpty() && pila.peek().isFinishing()) {
			pila.pop();
			lanzadas.pop();
		}
		// asSubclass throws ClassCastException if the component is not an Activity.
		Class<? extends Activity> clase = Class.forName(i.intent.getComponent().getClassName()).asSubclass(Activity.class);
		pila.push(Robolectric.buildActivity(clase, i.intent).setup().get());
		lanzadas.push(i);
	}

	/**
	 * Deja correr el hilo principal hasta que terminan los hilos que lanzo la app.
	 */
	private void esperar() throws InterruptedException {
		boolean hayHilos;
		do {
			// Runs messages posted to the main thread, such as the download thread's handler
			// messages.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			hayHilos = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// los de la app estan en el grupo del hilo principal; los de Java y Robolectric, no
				hayHilos |= !hilosIniciales.contains(t) && t.getThreadGroup() == Thread.currentThread().getThreadGroup();
			}
		} while (hayHilos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void mostrar(Activity a) {
		System.out.println("Pantalla: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (termina)" : ""));
		AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Compared with the last printed dialog, so each one prints once; a dismissed dialog is
		// skipped.
		if (dialogo != null && dialogo != ultimoDialogo && dialogo.isShowing()) {
			ultimoDialogo = dialogo;
			System.out.println("  Dialogo: " + shadowOf(dialogo).getTitle() + ". " + shadowOf(dialogo).getMessage());
		}
		WebView navegador = a.findViewById(R.id.navegador);
		if (navegador != null && shadowOf(navegador).getLastLoadedUrl() != null) {
			System.out.println("  Navegador: " + shadowOf(navegador).getLastLoadedUrl());
		}
	}
}
