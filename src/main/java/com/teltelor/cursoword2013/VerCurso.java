/*
 * Shows a course made of HTML files kept on external storage inside a WebView, and lets the user
 * move between its pages by swiping or from the menu. onCreate checks the storage, asks
 * DownloaderActivity to fetch the course, and then either starts descomprimirCurso to unpack the
 * zip (its answer is handled in onActivityResult) or opens the last visited page saved in
 * preferences. After each page load, onPageFinished reads the current file's head for previous,
 * home and next script variables into VARS, which the paging methods use; a page opens only if
 * esPagina accepts its name. Course links save the page as the last visited one, web and market
 * links go to other apps, and links under secuencias/ open the first src URL found in that file.
 */
package com.teltelor.cursoword2013;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerCurso extends Activity {
	/**
	 * Null until configurarNavegador runs, which is why onKeyDown and paginarVolver test it before
	 * use.
	 */
	private WebView NAVEGADOR;
	/**
	 * Touch-down point kept from ACTION_DOWN so the matching ACTION_UP can measure the swipe.
	 */
	private float downXValue,downYValue;
	private long downTime,downTime_up;
	/**
	 * Vibration length in milliseconds for a recognised swipe.
	 */
	private long VIBRACION = 50;
	private AdView adView;
	/* Your ad unit id. Replace with your actual ad unit id. */
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	static final String INDEX = "index.htm";
	static final String QUITAR_PUBLI = "comprar.htm";
	public static final String EXTRA_MESSAGE = "com.example.myfirstapp.MENSAJE";
	/**
	 * Minimum horizontal swipe length as a fraction of display width; on a 1080 px wide display a
	 * swipe must cover more than 108 px.
	 */
	static final float LONG_MIN = 0.1f;
	/**
	 * Maximum ratio of vertical to horizontal movement; a 200 px horizontal swipe must drift less
	 * than 60 px vertically.
	 */
	static final float PENDIENTE_MIN = 0.3f;
	private static final String USER_AGENT = "Curso aC Downloader";
	private static final String CONFIG_VERSION = "1.0";
	/**
	 * Request code used to start descomprimirCurso and to recognise its answer in
	 * onActivityResult.
	 */
	static Integer IDENT = 1;
	/**
	 * Indices into the three-element array built by leerVariables.
	 */
	static Integer varPREV = 0;
	static Integer varHOME = 1;
	static Integer varNEXT = 2;
	/**
	 * Stays true until the user accepts the video dialog once in this activity instance; after
	 * that, video links open without asking.
	 */
	private boolean AVISO_YOUTUBE=true;
	/**
	 * Null until the first page finishes loading; variablePagActual returns "" while it is null.
	 */
	private String [] VARS;
	/**
	 * Prefix added to file paths to make WebView URLs, and stripped again to get paths back.
	 */
	static final String protocolo="file:///";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The course is read from external storage, so without it the activity only shows a dialog
		// whose button finishes it, and returns before any download.
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			setContentView(R.layout.activity_main);
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle(R.string.e_no_sdcard_title);
			alert.setMessage("Por favor, inserte una tarjeta de memoria y vuelva a iniciar el programa.");
			alert.setButton(getString(R.string.e_no_sdcard_boton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			// show can fail with BadTokenException when the window is no longer valid.
			try{
				alert.show();
			}catch(WindowManager.BadTokenException e)
			{
				//Ignoramos esta excepcion.
			}
			return;
		}
		// A false answer ends onCreate here, without a layout or WebView.
		if (!DownloaderActivity.ensureDownloaded(this,
				"Descargando curso de EjemploCursos",
				getString(R.string.url_descarga),
				CONFIG_VERSION,
				getString(R.string.ruta_base)+getString(R.string.carpeta),
				USER_AGENT)) {
			return;
		}
		String archivo=getString(R.string.ruta_base)+getString(R.string.carpeta)+INDEX;
		// The index page is checked first, then the zip; if both are missing the course folder is
		// deleted and the download is required again.
		if(!(new File(archivo)).exists()){
			archivo=getString(R.string.ruta_base)+getString(R.string.carpeta)+getString(R.string.zip);
			if(!(new File(archivo)).exists()){
				DownloaderActivity.deleteData(getString(R.string.ruta_base)+getString(R.string.carpeta));
				if (!DownloaderActivity.ensureDownloaded(this,
						"Descargando curso de EjemploCursos",
						getString(R.string.url_descarga),
						CONFIG_VERSION,
						getString(R.string.ruta_base)+getString(R.string.carpeta),
						USER_AGENT)) {
					return;
				}
			}else{
				// The layout and WebView are set up before starting the unpacker, so
				// onActivityResult has a NAVEGADOR to load into.
				setContentView(R.layout.activity_main);
				configurarNavegador();
				Intent i = new Intent(this,descomprimirCurso.class);
				i.putExtra("DESTINO", getString(R.string.ruta_base)+getString(R.string.carpeta)); 
				i.putExtra("ZIPFILE", getString(R.string.ruta_base)+getString(R.string.carpeta)+getString(R.string.zip));
				startActivityForResult(i, IDENT);
			}
		}else{
			setContentView(R.layout.activity_main);
			configurarNavegador();
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			// Falls back to INDEX on the first run; the stored value is a file name relative to
			// the course folder, as saved by verPagina or shouldOverrideUrlLoading.
			String ultima_visitada = sharedPref.getString(getString(R.string.clave_ult_visitada), INDEX);
			
			// Create the adView.
			try {
				// A stored value that is no longer a recognised course page is replaced by the
				// index.
				if(esPagina(ultima_visitada)){
					cargarPaginas(ultima_visitada);
				}else{
					cargarPaginas(INDEX); 
				}
			    // Any exception in this block, including one from page loading or from the ad
			    // view, is printed and otherwise ignored.
			    adView = new AdView(this, AdSize.SMART_BANNER, MY_AD_UNIT_ID);
			// Initiate a generic request to load it with an ad.
				LinearLayout layout = (LinearLayout) findViewById(R.id.anuncios);
				layout.addView(adView);
			    AdRequest adRequest = new AdRequest();
			    adView.loadAd(adRequest);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Must run after setContentView, because it looks the WebView up in the layout; every page
	 * loader relies on NAVEGADOR.
	 */
	private void configurarNavegador() {
		NAVEGADOR = (WebView) findViewById(R.id.navegador);
		//Opciones del navegador
		NAVEGADOR.getSettings().setJavaScriptEnabled(true);
		NAVEGADOR.getSettings().setBuiltInZoomControls(true);
		NAVEGADOR.getSettings().setSupportZoom(true);
		NAVEGADOR.getSettings().setDisplayZoomControls(false);
		NAVEGADOR.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Returning true from onTouchNavegador consumes a swipe's ACTION_UP, so the WebView
		// doesn't also treat it as a tap.
		NAVEGADOR.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return onTouchNavegador(v, event);
		    }
		});
		NAVEGADOR.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Kept so the inner listeners can use the activity as the Context for dialogs and intents.
		final VerCurso curso = this;
		NAVEGADOR.setWebViewClient(
			new WebViewClient () {
				// Returning true stops the WebView from loading the URL; only course URLs that are
				// not video links return false and load in place.
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					boolean s=true; //Variable que dice si cargamos la nueva url o no
					if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market:")){
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					else{
						if(url.startsWith(urlArchivo("secuencias/"))){
							final String youTb = leerUrlYoutube(url.substring(protocolo.length()));
							// If no src is found, the link falls through and loads like any other
							// course page.
							if(youTb != ""){
								if(AVISO_YOUTUBE){
									AlertDialog.Builder builder = new AlertDialog.Builder(curso);
									builder.setTitle(R.string.aviso_youtube_title);
									builder.setMessage(R.string.aviso_youtube)
									       .setCancelable(false)
									       .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									        	   AVISO_YOUTUBE = false;
									        	   curso.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youTb)));
									           }
									       })
									       .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									                dialog.cancel();
									           }
									       });
									AlertDialog alert = builder.create();
									alert.show();
									// Returns at once; the video opens only if the user presses
									// Continuar.
									return true;
								}else{
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(youTb)));
									return true;
								}
							}
						}
						SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPref.edit();
						// Only the text after the last '/' is saved, so a link to tema_1_2.htm#a
						// stores "tema_1_2.htm#a", which esPagina still accepts thanks to its
						// optional anchor group.
						editor.putString(getString(R.string.clave_ult_visitada),url.substring(url.lastIndexOf('/')+1));
						editor.commit();
						s=false;
					}
					return s;
						
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Toast.makeText(getApplicationContext(), "ERROR. "+description, Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// Parsing again after every finished load keeps VARS matched to the page on
					// screen, including after back navigation.
					VARS = leerVariables(archivoActual());
				}
			}
		);
		NAVEGADOR.setWebChromeClient(
			new WebChromeClient(){
				@Override
				public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
					new AlertDialog.Builder(curso).setTitle("EjemploCursos").setMessage(message).setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setCancelable(false).create().show();
					return true;
				}
			}
		);
	}
	private Boolean onTouchNavegador(View v, MotionEvent event){
		switch (event.getAction()) {
	    	case MotionEvent.ACTION_DOWN: {
	    		downXValue = event.getX();
	    		downYValue = event.getY();
	    		downTime=System.currentTimeMillis();
	    		break;
	    	}
	    	case MotionEvent.ACTION_UP: {
	    		// The display width makes the length threshold relative to screen size.
	    		Display display = getWindowManager().getDefaultDisplay();
	    		Point size = new Point();
	    		display.getSize(size);
	    		int width = size.x;
	    		float currentX = event.getX();
	    	    float currentY = event.getY();
	    	    float longX = Math.abs(downXValue-currentX);
	    	    float longY = Math.abs(downYValue-currentY);
	    	    // If longX is 0 the division gives Infinity or NaN, and both fail the < test, so
	    	    // vertical drags and taps never turn the page. Example on a 1080 px display: down
	    	    // at x=100, up at x=400, 30 px drift gives 0.1 and 300/1080 ≈ 0.28 > 0.1, so the
	    	    // previous page opens.
	    	    float pendiente = longY/longX;
	    	    if (downXValue < currentX && pendiente < PENDIENTE_MIN){
	    	    	if(Math.abs(currentX-downXValue)/width > LONG_MIN){
	    	    		Vibrator vibrar; 
	    	    		vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    	    		vibrar.vibrate(VIBRACION); 
	    	    		paginarIzquierda();
	    	    		return true;
	    	    	}
	    	    }
	    	    // The same test for a right-to-left swipe, which moves to the next page.
	    	    if (downXValue > currentX && pendiente < PENDIENTE_MIN){
	    	    	if(Math.abs(currentX-downXValue)/width > LONG_MIN){
	    	    		Vibrator vibrar; 
	    	    		vibrar = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	    	    		vibrar.vibrate(VIBRACION); 
	    	    		paginarDerecha();
	    	    		return true;
	    	    	}
	    	    }
	    	}
		}
		// Other events and short or steep gestures return false so the WebView still scrolls and
		// handles taps.
		return false;
	}
	private String archivoActual(){
		String fileName;
		fileName = NAVEGADOR.getOriginalUrl().substring(protocolo.length());
		int posAlm = fileName.indexOf("#");
		if (posAlm > -1){
			fileName = fileName.substring(0,posAlm);
		}
		return fileName;
	}
	/**
	 * Reads only the head of the file and takes the first declaration of each variable, e.g. var
	 * next = "tema_1_3.htm"; any variable not found stays "".
	 */
	private String[] leerVariables(String archivo){
		String contenido;
		Pattern patron;
		Matcher match;
		String[] variables = {"","",""};
		contenido = leerContenidoArchivo(archivo,true);
		//la variable previous
		patron = Pattern.compile("var\\sprevious\\s*=\\s*\"([^\"]+)\"\\s*;");
		match = patron.matcher(contenido);
		if(match.find()){
			variables[varPREV] = match.group(1);
		}
		//la variable home
		match = Pattern.compile("var\\shome\\s*=\\s*\"([^\"]+)\"\\s*;").matcher(contenido);
		if(match.find()){
			variables[varHOME] = match.group(1);
		}
		//la variable next
		match = Pattern.compile("var\\snext\\s*=\\s*\"([^\"]+)\"\\s*;").matcher(contenido);
		if(match.find()){
			variables[varNEXT] = match.group(1);
		}
		return variables;
	}
	/**
	 * Accepts a bare file name, a full path or a file URL, because rutaArchivo normalises all
	 * three.
	 */
	private String urlArchivo(String archivo){
		return protocolo+rutaArchivo(archivo);
	}
	/**
	 * The page name is relative to the course folder and is saved before loading, so the next
	 * launch reopens it; a failure is shown in a dialog.
	 */
	public void verPagina(String pagina){
		String URLpag = protocolo+getString(R.string.ruta_base)+getString(R.string.carpeta)+pagina;
		try{
			//Guardamos la página en las opciones para re-abrirla luego
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(getString(R.string.clave_ult_visitada),pagina);
			editor.commit();
			NAVEGADOR.loadUrl(URLpag);
		}catch(Exception e){
			alerta("Error",e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Unlike verPagina, this does not update the last visited page.
	 */
	public void cargarPaginas(String pagina){
		try {
			NAVEGADOR.loadUrl(urlArchivo(pagina));
		}catch(Exception e){
			alerta("Error",e.getMessage()+archivoActual());
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing when the previous value is empty or not a course page name, e.g. before any
	 * page has finished loading.
	 */
	private void paginarIzquierda(){
		String pag = variablePagActual(varPREV);
		if(esPagina(pag)){
			verPagina(pag);
		}
	}
	private void paginarDerecha(){
		String pag = variablePagActual(varNEXT);
		if(esPagina(pag)){
			verPagina(pag);
		}
	}
	/**
	 * Unlike the other paging methods, this falls back to INDEX when home is missing or not
	 * recognised.
	 */
	private void paginarIndice(){
		String pag = variablePagActual(varHOME);
		if(esPagina(pag)){
			verPagina(pag);
		}else{
			verPagina(INDEX);
		}
	}
	private void paginarVolver(){
		variablePagActual(varHOME);
		if(NAVEGADOR != null && NAVEGADOR.canGoBack()){
			NAVEGADOR.goBack();
		}
	}
	/**
	 * Joins lines with no separators; with head true it stops after the line containing </head>.
	 * Any error, such as a missing file, gives "".
	 */
	public String leerContenidoArchivo(String archivo,boolean head){
		try (BufferedReader bf = new BufferedReader(new FileReader(archivo))) {
			String sCadena;
			String salida = "";
			boolean fuera = false;
			while ((sCadena = bf.readLine())!=null && !fuera) {
				salida = salida+sCadena;
				if(sCadena.contains("</head>") && head){
					fuera = true;
				}
			}
			return salida;
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	/**
	 * Adds the base and course folder only when they are not already there; e.g. "index.htm"
	 * becomes base+folder+"index.htm", while an already prefixed path is returned unchanged.
	 */
	private String rutaArchivo(String archivo){
		if(archivo.startsWith(protocolo)){
			archivo=archivo.substring(protocolo.length());
		}
		if(!archivo.startsWith(getString(R.string.ruta_base)+getString(R.string.carpeta))){
			return getString(R.string.ruta_base)+getString(R.string.carpeta)+archivo;
		}else{
			return archivo;
		}
	}
	/**
	 * Dialog that can't be cancelled, with a single button that dismisses it.
	 */
	private void alerta(String titulo,String texto){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(texto)
			   .setCancelable(false)
			   .setTitle(titulo)
		       .setPositiveButton("Vale", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * varTIPO must be one of varPREV, varHOME or varNEXT (0 to 2).
	 */
	private String variablePagActual(int varTIPO){
		// Sin pagina cargada todavia no hay variables de navegacion
		if(VARS == null){
			return "";
		}
		return VARS[varTIPO];
	}
	/**
	 * Accepts an optional directory prefix, then a name like tema_1_2.htm, index.htm,
	 * index_rd.htm, indice_3.htm, informacion.htm, p01_algo.htm or comprar.htm, with an optional
	 * #anchor; an empty string or a name with capital letters in the first form is rejected.
	 */
	private boolean esPagina(String pagina){
		Pattern patron;
		Matcher match;
		//expresion regular que reconoce las paginas de contenido del curso
		patron = Pattern.compile("^(.*\\/)?(([a-z]+_[0-9]+_[0-9]+(_[0-9])*)|(index)|(index_rd)|(indice_[0-9])|(informacion)|([p][0-9]{2}_.*)|(comprar))\\.htm(#.+)?$");
		match = patron.matcher(pagina);
		return match.matches();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Maps each menu action to the matching paging method; unknown items go to the default
	    // handling.
	    switch (item.getItemId()) {
		    case R.id.action_retroceder:
		    	paginarIzquierda();
		        return true;
		    case R.id.action_avanzar:
		    	paginarDerecha();
		    	return true;
		    case R.id.action_indice:
		    	paginarIndice();
		        return true;
		    case R.id.action_undo:
		    	paginarVolver();
		    	return true;
		    case R.id.action_remove:
		    	quitar_publicidad();
		    	return true;
		    default:
		    	return super.onOptionsItemSelected(item);
	    }
	}
	/**
	 * Reads the whole file, not just its head, and returns the first src="..." value; returns ""
	 * if there is none.
	 */
	private String leerUrlYoutube(String archivo){
		Pattern patron;
		Matcher match;
		String contenido;
		contenido = leerContenidoArchivo(archivo,false);
		patron = Pattern.compile("src=\"([^\"]+)\"");
		match = patron.matcher(contenido);
		if(match.find()){
			return match.group(1);
		}else{
			return "";
		}
	}
	private void quitar_publicidad(){
		// comprar.htm matches the comprar alternative in esPagina, so this check always passes.
		if(esPagina(QUITAR_PUBLI)){
			verPagina(QUITAR_PUBLI);
		}
	}
	/**
	 * Called when an activity you launched exits, giving you the requestCode you started it with,
	 * the resultCode it returned, and any additional data from it. The <var>resultCode</var>
	 * will be {@link #RESULT_CANCELED} if the activity explicitly returned that, didn't return any result, or crashed
	 * during its operation.
	 * <p/>
	 * <p>You will receive this call immediately before onResume() when your activity is re-starting.
	 * <p/>
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==IDENT){
			// descomprimirCurso answers RESULT_FIRST_USER on success, not RESULT_OK. RESULT_CANCELED
			// shows the bundled not-found page. Other codes leave the view empty.
			if(resultCode == RESULT_FIRST_USER){
				cargarPaginas(INDEX);
			}else if(resultCode == RESULT_CANCELED){
				NAVEGADOR.loadUrl("file:///android_asset/noencontrado.htm");
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back first walks the WebView history; only when there is no history left does the key
	    // get the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && NAVEGADOR != null && NAVEGADOR.canGoBack()) {
	        NAVEGADOR.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
