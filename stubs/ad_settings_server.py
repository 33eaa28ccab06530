#!/usr/bin/env python3
"""Stand-in for the maker's ad settings server, which can't be had here.

Answers every GET with the table in ad_settings.txt beside this file, in the form Bomda.LoadThread
reads: rows joined by CR LF, fields split by tabs, every character XOR 29. Listens on 127.0.0.1
at the port given (default 18089); the app reaches it as its HTTP proxy. Prints nothing.
Usage: python3 stubs/ad_settings_server.py [PORT]
"""
import http.server
import os
import sys

TABLE = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'ad_settings.txt')


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        with open(TABLE, encoding='utf-8') as f:
            rows = f.read().splitlines()
        body = ''.join(chr(ord(c) ^ 29) for c in '\r\n'.join(rows)).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


port = int(sys.argv[1]) if len(sys.argv) > 1 else 18089
http.server.HTTPServer(('127.0.0.1', port), Handler).serve_forever()
