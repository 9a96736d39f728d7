#!/usr/bin/env python3
"""Sustituye al servidor que publica el curso, que aqui no se puede tener.
Comprime la carpeta stubs/curso, con sus entradas de carpeta,
en cursoword2013.zip y la sirve en http://localhost:8765/ (url_descarga de la app).
Uso: python3 stubs/servidor_curso.py [ORDEN ...]
Con una ORDEN, sirve mientras esta se ejecuta y sale con su codigo; sin ella, sirve hasta Ctrl+C."""
import functools, http.server, os, subprocess, sys, tempfile, threading, zipfile

curso = os.path.join(os.path.dirname(os.path.abspath(__file__)), "curso")
with tempfile.TemporaryDirectory() as carpeta:
	with zipfile.ZipFile(os.path.join(carpeta, "cursoword2013.zip"), "w", zipfile.ZIP_DEFLATED) as z:
		# os.walk da cada carpeta antes que lo que contiene
		for raiz, carpetas, archivos in os.walk(curso):
			rel = os.path.relpath(raiz, curso)
			if rel != ".":
				z.write(raiz, rel + "/")
			for archivo in sorted(archivos):
				z.write(os.path.join(raiz, archivo), os.path.normpath(os.path.join(rel, archivo)))
	manejador = functools.partial(http.server.SimpleHTTPRequestHandler, directory=carpeta)
	servidor = http.server.ThreadingHTTPServer(("localhost", 8765), manejador)
	if len(sys.argv) > 1:
		threading.Thread(target=servidor.serve_forever, daemon=True).start()
		sys.exit(subprocess.call(sys.argv[1:]))
	print("Sirviendo el curso en http://localhost:8765/cursoword2013.zip")
	servidor.serve_forever()
