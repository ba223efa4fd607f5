#!/usr/bin/env python3
"""Stand-in for the library's server scripts (see README): answers the app's scripts from
data.json, keeping changes (renewals, saved items, tokens, exports) in memory while it runs.

HTTPS on 443 and HTTP on 80 of 127.0.0.1 (root binds them); stubs/hosts points the app's host
names here and run/truststore.jks, made at start for those names, lets the JVM trust it.
GET /state on any host shows the state; GET /fail?script=NAME makes that script's next answer
HTTP 500, as a failing server would give. Usage: server.py [DATA_FILE]
"""
import datetime
import json
import os
import re
import ssl
import struct
import subprocess
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, 'run')
TLS_HOSTS = ['library.example', 'app.example', 'records.example', 'catalogue-api.example',
             'library-api.example', 'library-notify.example', 'library.university.example']
TRUST_PASSWORD = 'stubpass'
NOT_A_READER = 'Surname and barcode do not match a library reader'
LOAN_DAYS = 21
MAX_RENEWALS = 3

START = datetime.datetime.now().replace(hour=17, minute=0, second=0, microsecond=0)
lock = threading.Lock()


def load(path):
    """The data file's day offsets become datetimes from the day the server starts."""
    with open(path) as f:
        state = json.load(f)
    for rows in ('loans', 'history', 'requests', 'fines', 'saved'):
        for row in state[rows]:
            for key in [k for k in row if k.endswith('_days')]:
                row[key[:-5]] = START + datetime.timedelta(days=row.pop(key))
    return state


state = None
failing = set()


def day(d):
    return d.strftime('%d-%b-%y')


def due_format(d):
    return d.strftime('%d-%b-%y %H:%M')


def bib(bib_id):
    return next((b for b in state['bibs'] if str(b['bib_id']) == str(bib_id)), None)


def item(item_id):
    return next((i for i in state['items'] if str(i['item_id']) == str(item_id)), None)


def bib_of(row):
    """The title of a loan or past loan, through its item."""
    return bib(item(row['item_id'])['bib_id'])


def loan_of(item_id):
    return next((l for l in state['loans'] if str(l['item_id']) == str(item_id)), None)


def reader(form):
    surname = form.get('psurname', '').strip().lower()
    barcode = form.get('pbarcode', '').strip()
    return next((r for r in state['readers']
                 if r['surname'].lower() == surname and r['barcode'] == barcode), None)


def ordered(rows, orderby, title_of, default, newest_first=False):
    """orderby 1: by title, 2: by author, else by default."""
    if orderby == '1':
        return sorted(rows, key=lambda r: title_of(r)['title'].lower())
    if orderby == '2':
        return sorted(rows, key=lambda r: title_of(r)['author'].lower())
    return sorted(rows, key=default, reverse=newest_first)


def loans(who):
    return [l for l in state['loans'] if l['barcode'] == who['barcode']]


def can_renew(loan):
    bib_id = bib_of(loan)['bib_id']
    wanted = any(r['bib_id'] == bib_id and r['barcode'] != loan['barcode'] for r in state['requests'])
    return loan['renewals'] < MAX_RENEWALS and not wanted


def myitems(who, form):
    rows = ordered(loans(who), form.get('orderby'), bib_of, lambda l: l['due'])
    return [{'ITEM_ID': str(l['item_id']), 'BIB_ID': str(bib_of(l)['bib_id']), 'TITLE': bib_of(l)['title'],
             'AUTHOR': bib_of(l)['author'], 'DUEDATE': due_format(l['due']), 'ITEMTYPE': bib_of(l)['type']}
            for l in rows]


def myrenewableitems(who, form):
    wanted = form.get('item_id', '')
    rows = [l for l in loans(who) if wanted in ('', str(l['item_id']))]
    return [{'item_id': str(l['item_id']), 'title': bib_of(l)['title'],
             'duedate': due_format(l['due']), 'itemtype': bib_of(l)['code'],
             'canRenew': 'Y' if can_renew(l) else 'N'} for l in sorted(rows, key=lambda l: l['due'])]


def renewitems(who, form):
    if form.get('allFlag') == 'ALL':
        rows = loans(who)
    else:
        rows = [l for l in loans(who) if str(l['item_id']) == form.get('itemid', '')]
        if not rows:
            return [{'ERROR': 'Item %s is not on loan to you' % form.get('itemid', '')}]
    answer = []
    for l in rows:
        b = bib_of(l)
        if l['renewals'] >= MAX_RENEWALS:
            message = 'Not renewed: renewal limit reached'
        elif not can_renew(l):
            message = 'Not renewed: requested by another reader'
        else:
            l['due'] = datetime.datetime.now().replace(second=0, microsecond=0) + datetime.timedelta(days=LOAN_DAYS)
            l['renewals'] += 1
            message = 'Renewal successful'
        answer.append({'item_id': str(l['item_id']), 'title': b['title'],
                       'duedate': l['due'].strftime('%Y-%m-%d %H:%M'), 'itemtype': b['code'],
                       'sysmessage': message})
    return answer


def oneitem2(who, form):
    it = item(form.get('item_id', ''))
    if it is None:
        return [{'ERROR': 'No item %s in the catalogue' % form.get('item_id', '')}]
    b = bib(it['bib_id'])
    loan = loan_of(it['item_id'])
    mine = loan is not None and loan['barcode'] == who['barcode']
    answer = [{'ITEM_ID': str(it['item_id']), 'BIB_ID': str(b['bib_id']), 'TITLE': b['title'],
               'AUTHOR': b['author'], 'CALLNO': b['callno'], 'ISBN': b['isbn'],
               'DUEDATE': due_format(loan['due']) if mine else '',
               'CHARGEDATE': due_format(loan['charged']) if mine else '',
               'RENEWALCOUNT': str(loan['renewals']) if mine else ''}]
    groups = {}
    for copy in (i for i in state['items'] if i['bib_id'] == b['bib_id']):
        status = 'Charged ' if loan_of(copy['item_id']) else 'Available '
        groups[(status, copy['location'])] = groups.get((status, copy['location']), 0) + 1
    for (status, location), count in sorted(groups.items()):
        answer.append({'ICOUNT': str(count), 'ISTATUS': status, 'ILOCATION': location})
    return answer


def marc_reader(who, form):
    b = bib(form.get('bibid', ''))
    if b is None:
        return ''
    values = b['marc'].get(form.get('field', '') + form.get('subfield', ''), [])
    return ('|' if form.get('field') == '856' else '; ').join(values)


def scanitem(who, form):
    code = form.get('barcode', '').strip()
    it = next((i for i in state['items'] if i['barcode'] == code), None)
    if it is None and code:
        b = next((b for b in state['bibs'] if b['isbn'] == code), None)
        it = next((i for i in state['items'] if b and i['bib_id'] == b['bib_id']), None)
    if it is None:
        return [{'ERROR': 'No item with the code %s' % code}]
    return [{'ITEM_ID': str(it['item_id']), 'BIB_ID': str(it['bib_id']), 'ISBN': bib(it['bib_id'])['isbn']}]


def bookbag(who, form):
    """The XML's patron must be the reader: lastName and a barcode (type B) authFactor."""
    xml = form.get('xmlstring', '')
    found = re.search(r'<pat:bibId>([^<]*)</pat:bibId>', xml)
    patron = re.search(r'lastName="([^"]*)"', xml)
    factor = re.search(r'<ser:authFactor type="B">([^<]*)</ser:authFactor>', xml)
    if (not found or bib(found.group(1)) is None or not patron or not factor
            or patron.group(1).lower() != who['surname'].lower() or factor.group(1) != who['barcode']):
        return 'RESPONSE=0'
    bib_id = bib(found.group(1))['bib_id']
    if not any(s['barcode'] == who['barcode'] and s['bib_id'] == bib_id for s in state['saved']):
        state['saved'].append({'barcode': who['barcode'], 'bib_id': bib_id, 'saved': datetime.datetime.now()})
    return 'RESPONSE=1'


def savedlist(who, form):
    rows = ordered([s for s in state['saved'] if s['barcode'] == who['barcode']], form.get('orderby'),
                   lambda s: bib(s['bib_id']), lambda s: s['saved'], newest_first=True)
    return [{'BIB_ID': str(s['bib_id']), 'TITLE': bib(s['bib_id'])['title'],
             'AUTHOR': bib(s['bib_id'])['author'], 'CALLNO': bib(s['bib_id'])['callno'],
             'ISBN': bib(s['bib_id'])['isbn'], 'SAVE_DATE': day(s['saved']),
             'ITEM_TYPE_ID': bib(s['bib_id'])['type']} for s in rows]


def refworks(who, form):
    if bib(form.get('id', '')) is None:
        return 'No such record'
    state['exports'].append({'bib_id': int(form['id']), 'id_count': form.get('id_count', ''),
                             'at': datetime.datetime.now()})
    return 'Exported'


def finefeeinfo(who, form):
    return [{'id': str(f['id']), 'title': bib(f['bib_id'])['title'], 'fine': f['fine'],
             'amount': f['amount'], 'balance': f['balance'], 'createdate': day(f['created']),
             'item_type': bib(f['bib_id'])['type']} for f in state['fines'] if f['barcode'] == who['barcode']]


def circhistory(who, form):
    rows = ordered([h for h in state['history'] if h['barcode'] == who['barcode']], form.get('orderby'),
                   bib_of, lambda h: h['charged'], newest_first=True)
    return [{'BIB_ID': str(bib_of(h)['bib_id']), 'TITLE_BRIEF': bib_of(h)['title'],
             'AUTHOR': bib_of(h)['author'], 'CHARGE_DATE': day(h['charged']),
             'RENEWAL_COUNT': str(h['renewals']), 'DISCHARGE_DATE': day(h['discharged']),
             'ITEM_TYPE_ID': bib_of(h)['type']} for h in rows]


def requestinfo(who, form):
    return [{'id': str(r['bib_id']), 'title': bib(r['bib_id'])['title'], 'createdate': day(r['created']),
             'expiredate': day(r['expire']), 'position': str(r['position']),
             'available': 'true' if r['available'] else 'false', 'item_type_id': bib(r['bib_id'])['type']}
            for r in state['requests'] if r['barcode'] == who['barcode']]


def gettoken(who, form):
    keys = ('pToken', 'overduemessage', 'recallmessage', 'requestmessage', 'generalmessage', 'pUniqueID')
    state['tokens'][who['barcode']] = {k: form.get(k, '') for k in keys}
    return [{'SUCCESS': 'Token saved'}]


def png(width, height, rgb):
    row = b'\x00' + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def cover(query):
    """hw7.pl?isbn=<isbn>/MC.jpg: a solid cover for an ISBN in the data, else 1x1 (no cover)."""
    isbn = query.get('isbn', [''])[0].split('/')[0]
    b = next((b for b in state['bibs'] if isbn and b['isbn'] == isbn), None)
    if b is None:
        return png(1, 1, (255, 255, 255))
    return png(40, 60, (40 + b['bib_id'] % 10 * 20, 90, 160))


# script -> (handler, answer for a reader the library does not know)
SCRIPTS = {
    'myitems.php': (myitems, None), 'myrenewableitems.php': (myrenewableitems, None),
    'renewitems.php': (renewitems, None), 'oneitem2.php': (oneitem2, None),
    'MARC_reader.pl': (marc_reader, ''), 'scanitem.php': (scanitem, None),
    'bookbag.pl': (bookbag, 'RESPONSE=0'), 'savedlist.php': (savedlist, None),
    'finefeeinfo.php': (finefeeinfo, None), 'circhistory.php': (circhistory, None),
    'requestinfo.php': (requestinfo, None), 'getToken.php': (gettoken, None),
}


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, kind):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        script = url.path.rsplit('/', 1)[-1]
        with lock:
            if script == 'state':
                return self.answer(json.dumps(state, default=str, indent=1), 'application/json')
            if script == 'hw7.pl':
                return self.answer(cover(parse_qs(url.query)), 'image/png')
            if script == 'fail':
                failing.add(parse_qs(url.query)['script'][0])
                return self.answer('next answer of that script fails', 'text/plain')
        self.send_error(404)

    def do_POST(self):
        script = urlparse(self.path).path.rsplit('/', 1)[-1]
        length = int(self.headers.get('Content-Length', 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8'),
                                              keep_blank_values=True).items()}
        with lock:
            if script in failing:
                failing.discard(script)
                return self.send_error(500)
            if script == 'refworks.pl':
                return self.answer(refworks(None, form), 'text/plain')
            if script not in SCRIPTS:
                return self.send_error(404)
            handler, refused = SCRIPTS[script]
            who = reader(form)
            if who is None:
                body = refused if refused is not None else [{'ERROR': NOT_A_READER}]
            else:
                body = handler(who, form)
        if isinstance(body, str):
            return self.answer(body, 'text/plain')
        self.answer(json.dumps(body), 'application/json')

    def log_message(self, fmt, *args):
        sys.stderr.write('stub %s %s\n' % (self.address_string(), fmt % args))


def make_certificate():
    """A certificate for the HTTPS names, and a trust store holding it for the JVM."""
    os.makedirs(RUN, exist_ok=True)
    cert, key, store = (os.path.join(RUN, n) for n in ('cert.pem', 'key.pem', 'truststore.jks'))
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30',
                    '-subj', '/CN=' + TLS_HOSTS[0], '-keyout', key, '-out', cert,
                    '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in TLS_HOSTS)],
                   check=True, capture_output=True)
    if os.path.exists(store):
        os.remove(store)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'stub', '-file', cert,
                    '-keystore', store, '-storepass', TRUST_PASSWORD], check=True, capture_output=True)
    return cert, key


def main():
    global state
    state = load(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, 'data.json'))
    cert, key = make_certificate()
    secure = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True)
    plain = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print('stub server ready', flush=True)
    secure.serve_forever()


if __name__ == '__main__':
    main()
