/*
 * libdNote: the native core of dNote, C over SQLite, with OpenSSL's libcrypto for protected notes.
 * Natives of com.meltanix.dnote.NDK (the note store), com.meltanix.shared.NDK (search) and
 * com.meltanix.shared.JNI (the command interface of the shared screens). Results are text, mostly
 * JSON built by SQLite's JSON functions.
 */
#include <jni.h>
#include <sqlite3.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define ABOUT_SQL "SELECT 'dNote: text notes, drawings and lists, kept in SQLite ' || sqlite_version()"

static const char SCHEMA[] =
	"CREATE TABLE IF NOT EXISTS notes(id INTEGER PRIMARY KEY, type INT, title TEXT NOT NULL DEFAULT '',"
	" memo NOT NULL DEFAULT '', pwd INT NOT NULL DEFAULT 0, lat REAL NOT NULL DEFAULT 0, lon REAL NOT NULL DEFAULT 0,"
	" folder TEXT NOT NULL DEFAULT '', created INT, modtime INT);"
	"CREATE TABLE IF NOT EXISTS history(pattern TEXT PRIMARY KEY, t INT);"
	"CREATE TABLE IF NOT EXISTS entries(id INTEGER PRIMARY KEY, kdnr TEXT DEFAULT '', znr TEXT DEFAULT '',"
	" notes TEXT DEFAULT '', kunde TEXT DEFAULT '', monteur TEXT DEFAULT '');"
	"CREATE TABLE IF NOT EXISTS items(name TEXT);"
	"CREATE TABLE IF NOT EXISTS questions(query INT, id INT, type INT, title TEXT, items TEXT);"
	"CREATE TABLE IF NOT EXISTS answers(entry INT, query INT, question INT, value TEXT);"
	"CREATE TEMP TABLE IF NOT EXISTS qwork(query INT, question INT, value TEXT, PRIMARY KEY(query, question));";

static sqlite3 *db;
static char *storagePath, *password, dbError[256];

/* --- protected data: salt(16) iv(12) tag(16) then AES-256-GCM under a PBKDF2-SHA256 key --- */

#define HEAD 44

/* Encrypts (enc 1) or decrypts n bytes with pwd; NULL when decryption fails (wrong password). */
static unsigned char *crypt_buf(const char *pwd, const unsigned char *in, int n, int *outn, int enc) {
	unsigned char key[32], *out, *dst;
	const unsigned char *head = in, *src = in + HEAD;
	int len = 0, srcn = n - HEAD, ok;
	if (!enc && n < HEAD)
		return NULL;
	out = malloc(n + HEAD + 1);
	dst = out;
	if (enc) {
		RAND_bytes(out, 28);
		head = out;
		src = in;
		srcn = n;
		dst = out + HEAD;
	}
	PKCS5_PBKDF2_HMAC(pwd ? pwd : "", -1, head, 16, 10000, EVP_sha256(), 32, key);
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, head + 16, enc);
	if (!enc)
		EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, (void *) (in + 28));
	ok = (srcn == 0 || EVP_CipherUpdate(ctx, dst, &len, src, srcn)) && EVP_CipherFinal_ex(ctx, dst + len, &len);
	if (enc)
		EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, out + 28);
	EVP_CIPHER_CTX_free(ctx);
	if (!ok) {
		free(out);
		return NULL;
	}
	*outn = enc ? n + HEAD : srcn;
	out[*outn] = 0;
	return out;
}

/* SQL enc(x) and dec(x): x under the current password; dec gives NULL when it does not open x. */
static void sql_crypt(sqlite3_context *c, int argc, sqlite3_value **v) {
	const unsigned char *in = sqlite3_value_blob(v[0]);
	int n = sqlite3_value_bytes(v[0]), enc = sqlite3_user_data(c) != NULL, outn;
	unsigned char *out = crypt_buf(password, in, n, &outn, enc);
	if (!out)
		sqlite3_result_null(c);
	else if (enc)
		sqlite3_result_blob(c, out, outn, free);
	else
		sqlite3_result_text(c, (char *) out, outn, free);
}

/* --- database --- */

/* Opens the database in the storage folder when it is not open, creating the schema. */
static int open_db(void) {
	if (db)
		return 1;
	char *file = sqlite3_mprintf("%s/dNote.db", storagePath ? storagePath : ".");
	int rc = sqlite3_open(file, &db);
	sqlite3_free(file);
	if (rc == SQLITE_OK)
		rc = sqlite3_exec(db, SCHEMA, NULL, NULL, NULL);
	if (rc == SQLITE_OK) {
		sqlite3_create_function(db, "enc", 1, SQLITE_UTF8, "", sql_crypt, NULL, NULL);
		sqlite3_create_function(db, "dec", 1, SQLITE_UTF8, NULL, sql_crypt, NULL, NULL);
		return 1;
	}
	snprintf(dbError, sizeof dbError, "%s", sqlite3_errmsg(db));
	sqlite3_close(db);
	db = NULL;
	return 0;
}

static char *jstr(JNIEnv *env, jstring s) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	char *r = c ? strdup(c) : NULL;
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* Binds a Java string to parameter idx of st; null stays NULL. */
static void bind_jstr(JNIEnv *env, sqlite3_stmt *st, int idx, jstring s) {
	sqlite3_bind_text(st, idx, jstr(env, s), -1, free);
}

/* Prepares sql and binds one argument per letter of types: i int, d double, s Java string. */
static sqlite3_stmt *prep(JNIEnv *env, const char *sql, const char *types, ...) {
	sqlite3_stmt *st = NULL;
	va_list ap;
	if (!open_db() || sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
		return NULL;
	va_start(ap, types);
	for (int i = 1; types[i - 1]; i++)
		if (types[i - 1] == 'i')
			sqlite3_bind_int(st, i, va_arg(ap, int));
		else if (types[i - 1] == 'd')
			sqlite3_bind_double(st, i, va_arg(ap, double));
		else
			bind_jstr(env, st, i, va_arg(ap, jstring));
	va_end(ap);
	return st;
}

/* Runs st and returns the first column of its first row ("" without one). */
static jstring one(JNIEnv *env, sqlite3_stmt *st) {
	const char *s = st && sqlite3_step(st) == SQLITE_ROW ? (const char *) sqlite3_column_text(st, 0) : NULL;
	jstring r = (*env)->NewStringUTF(env, s ? s : "");
	sqlite3_finalize(st);
	return r;
}

/* --- com.meltanix.dnote.NDK --- */

#define NDK(ret, name) JNIEXPORT ret JNICALL Java_com_meltanix_dnote_NDK_##name

NDK(void, setStoragePath)(JNIEnv *env, jclass cls, jstring path) {
	char *p = jstr(env, path);
	if (storagePath && p && !strcmp(p, storagePath)) {
		free(p);
		return;
	}
	sqlite3_close(db);
	db = NULL;
	free(storagePath);
	storagePath = p;
}

NDK(jstring, init)(JNIEnv *env, jclass cls, jstring isoLocale) {
	if (open_db())
		return (*env)->NewStringUTF(env, "");
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/RuntimeException"), dbError);
	return NULL;
}

NDK(jstring, about)(JNIEnv *env, jclass cls) {
	return one(env, prep(env, ABOUT_SQL, ""));
}

/* Sort columns that DNote offers, each with its ORDER BY; NULL or an unknown one keeps the id order. */
static const char *ORDERS[][2] = {{"title", "title COLLATE NOCASE"}, {"id", "id"}, {"modtime", "modtime DESC"},
	{"type", "type"}, {"folder", "folder COLLATE NOCASE"}, {"size", "length(memo)"}};

NDK(jstring, list)(JNIEnv *env, jclass cls, jstring sortBy, jstring folderFilter) {
	char *col = jstr(env, sortBy);
	const char *order = "id";
	for (size_t i = 0; col && i < sizeof ORDERS / sizeof *ORDERS; i++)
		if (!strcmp(col, ORDERS[i][0]))
			order = ORDERS[i][1];
	free(col);
	char *sql = sqlite3_mprintf("SELECT json_group_array(json_object('rowid',id,'title',title,'type',type,"
		"'size',length(memo),'pwd',json(iif(pwd,'true','false')),'created',created,'modified',modtime,"
		"'folder',folder,'hasLatLon',json(iif(lat<>0 OR lon<>0,'true','false'))))"
		" FROM (SELECT * FROM notes WHERE ?1 IS NULL OR folder=?1 ORDER BY %s, id)", order);
	jstring r = one(env, prep(env, sql, "s", folderFilter));
	sqlite3_free(sql);
	return r;
}

NDK(jstring, listFolders)(JNIEnv *env, jclass cls) {
	return one(env, prep(env, "SELECT json_group_array(folder)"
		" FROM (SELECT DISTINCT folder FROM notes WHERE folder<>'' ORDER BY folder)", ""));
}

NDK(jstring, view)(JNIEnv *env, jclass cls, jint rowId) {
	return one(env, prep(env, "WITH n AS MATERIALIZED (SELECT *, iif(pwd, dec(memo), memo) m FROM notes WHERE id=?1)"
		" SELECT iif(pwd AND m IS NULL, json_set(o,'$.askPassword',json('true')), o)"
		" FROM (SELECT pwd, m, json_object('type',type,'lat',lat,'lon',lon,'title',title,'memo',coalesce(m,''),"
		"'pwd',json(iif(pwd,'true','false'))) o FROM n)", "i", rowId));
}

NDK(jstring, add)(JNIEnv *env, jclass cls, jint type, jstring title, jdouble lat, jdouble lon, jstring folder,
		jstring memo, jboolean hasPassword) {
	return one(env, prep(env, "INSERT INTO notes(type,title,lat,lon,folder,memo,pwd,created,modtime)"
		" VALUES(?1,?2,?3,?4,coalesce(?5,''),iif(?7,enc(?6),?6),?7,unixepoch(),unixepoch()) RETURNING 'Note added'",
		"isddssi", type, title, lat, lon, folder, memo, hasPassword));
}

NDK(jstring, save)(JNIEnv *env, jclass cls, jint rowId, jdouble lat, jdouble lon, jstring title, jstring memo,
		jboolean hasPassword) {
	return one(env, prep(env, "UPDATE notes SET lat=?2,lon=?3,title=?4,memo=iif(?6,enc(?5),?5),pwd=?6,"
		"modtime=unixepoch() WHERE id=?1 RETURNING 'Note saved'", "iddssi", rowId, lat, lon, title, memo, hasPassword));
}

NDK(jstring, saveLatLon)(JNIEnv *env, jclass cls, jint rowId, jdouble lat, jdouble lon) {
	return one(env, prep(env, "UPDATE notes SET lat=?2,lon=?3 WHERE id=?1 RETURNING 'Position saved'",
		"idd", rowId, lat, lon));
}

NDK(void, setFolder)(JNIEnv *env, jclass cls, jint rowId, jstring folder) {
	one(env, prep(env, "UPDATE notes SET folder=coalesce(?2,'') WHERE id=?1", "is", rowId, folder));
}

NDK(void, del)(JNIEnv *env, jclass cls, jint rowId) {
	one(env, prep(env, "DELETE FROM notes WHERE id=?1", "i", rowId));
}

NDK(void, setPassword)(JNIEnv *env, jclass cls, jstring pwd) {
	free(password);
	password = jstr(env, pwd);
}

NDK(jstring, makePassword)(JNIEnv *env, jclass cls) {
	static const char abc[] = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	unsigned char r[12];
	char p[13];
	RAND_bytes(r, sizeof r);
	for (int i = 0; i < 12; i++)
		p[i] = abc[r[i] % (sizeof abc - 1)];
	p[12] = 0;
	return (*env)->NewStringUTF(env, p);
}

/* Export: all notes as an SQLite database image, encrypted with pwd, in the file path. Import: adds
 * the notes of such a file. Protected memos stay encrypted with their own password. */
NDK(jstring, impExp)(JNIEnv *env, jclass cls, jboolean isExport, jboolean isCSV, jstring jpwd, jstring jpath) {
	char *pwd = jstr(env, jpwd), *path = jstr(env, jpath), msg[300] = "Wrong password";
	unsigned char *data = NULL, *buf = NULL;
	sqlite3_int64 size = 0;
	int n = 0;
	FILE *f = fopen(path, isExport ? "wb" : "rb");
	if (!f)
		snprintf(msg, sizeof msg, isExport ? "Cannot write %s" : "No file %s", path);
	else if (open_db() && sqlite3_exec(db, "ATTACH ':memory:' AS x", NULL, NULL, NULL) == SQLITE_OK) {
		if (isExport) {
			sqlite3_exec(db, "CREATE TABLE x.notes AS SELECT * FROM main.notes WHERE 0;"
				" INSERT INTO x.notes SELECT * FROM main.notes", NULL, NULL, NULL);
			data = sqlite3_serialize(db, "x", &size, 0);
			buf = crypt_buf(pwd, data, (int) size, &n, 1);
			fwrite(buf, 1, n, f);
			sqlite3_free(data);
		} else {
			fseek(f, 0, SEEK_END);
			size = ftell(f);
			rewind(f);
			data = malloc(size + 1);
			size = fread(data, 1, size, f);
			buf = crypt_buf(pwd, data, (int) size, &n, 0);
			free(data);
			if (buf && (data = sqlite3_malloc(n))) {
				memcpy(data, buf, n);
				sqlite3_deserialize(db, "x", data, n, n, SQLITE_DESERIALIZE_FREEONCLOSE | SQLITE_DESERIALIZE_RESIZEABLE);
				sqlite3_exec(db, "INSERT INTO main.notes(type,title,memo,pwd,lat,lon,folder,created,modtime)"
					" SELECT type,title,memo,pwd,lat,lon,folder,created,modtime FROM x.notes", NULL, NULL, NULL);
			}
		}
		if (buf)
			snprintf(msg, sizeof msg, isExport ? "%d notes exported to %s" : "%d notes imported from %s",
				sqlite3_changes(db), path);
		sqlite3_exec(db, "DETACH x", NULL, NULL, NULL);
	}
	if (f)
		fclose(f);
	free(buf);
	free(pwd);
	free(path);
	return (*env)->NewStringUTF(env, msg);
}

static void esc(sqlite3_str *s, const char *t, int n) {
	for (int i = 0; t && (n < 0 ? t[i] != 0 : i < n); i++)
		if (t[i] == '<')
			sqlite3_str_appendall(s, "&lt;");
		else if (t[i] == '>')
			sqlite3_str_appendall(s, "&gt;");
		else if (t[i] == '&')
			sqlite3_str_appendall(s, "&amp;");
		else if (t[i] == '"')
			sqlite3_str_appendall(s, "&quot;");
		else
			sqlite3_str_appendchar(s, 1, t[i]);
}

/* A coordinate of SignatureView: four letters 'A'-'P' holding bits 4-7, 0-3, 12-15, 8-11. */
static int coord(const char *d) {
	return ((d[0] - 'A') << 4) + (d[1] - 'A') + ((d[2] - 'A') << 12) + ((d[3] - 'A') << 8);
}

/* A drawing as SVG: each '|' starts a stroke of coordinate pairs. */
static void svg(sqlite3_str *s, const char *d) {
	sqlite3_str *p = sqlite3_str_new(NULL);
	const char *t = strchr(d, '|'), *end = d + strlen(d);
	int w = 0, h = 0;
	char cmd = 'M';
	while (t && t < end)
		if (*t == '|') {
			cmd = 'M';
			t++;
		} else if (end - t >= 8) {
			int x = coord(t), y = coord(t + 4);
			sqlite3_str_appendf(p, "%c%d %d ", cmd, x, y);
			cmd = 'L';
			w = x > w ? x : w;
			h = y > h ? y : h;
			t += 8;
		} else
			break;
	char *path = sqlite3_str_finish(p);
	sqlite3_str_appendf(s, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\"><path d=\"%s\""
		" fill=\"none\" stroke=\"#D32F2F\" stroke-linecap=\"round\"/></svg>", w + 2, h + 2, path ? path : "");
	sqlite3_free(path);
}

/* A list memo in the "V2" format: lines split by 0x1D, each an indent digit, '1' when checked, text. */
static void list(sqlite3_str *s, const char *m) {
	for (const char *l = strncmp(m, "V2", 2) ? "" : m + 2; *l;) {
		const char *e = strchr(l, 0x1D);
		int n = e ? e - l : (int) strlen(l);
		if (n >= 2) {
			sqlite3_str_appendf(s, "<div style=\"margin-left:%dem\">%s ", l[0] >= '0' && l[0] <= '9' ? l[0] - '0' : 0,
				l[1] == '1' ? "&#9745;" : "&#9744;");
			esc(s, l + 2, n - 2);
			sqlite3_str_appendall(s, "</div>");
		}
		l += e ? n + 1 : n;
	}
}

/* The note as an HTML page; a protected note that the current password does not open has no memo. */
NDK(jstring, print)(JNIEnv *env, jclass cls, jint rowId) {
	sqlite3_stmt *st = prep(env, "SELECT title, folder, datetime(created,'unixepoch','localtime'),"
		" datetime(modtime,'unixepoch','localtime'), type, iif(pwd, dec(memo), memo) FROM notes WHERE id=?1", "i", rowId);
	sqlite3_str *s = sqlite3_str_new(NULL);
	if (st && sqlite3_step(st) == SQLITE_ROW) {
		const char *col[6], *memo;
		for (int i = 0; i < 6; i++)
			col[i] = (const char *) sqlite3_column_text(st, i);
		memo = col[5];
		sqlite3_str_appendall(s, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
		esc(s, col[0], -1);
		sqlite3_str_appendall(s, "</title></head><body><h1>");
		esc(s, col[0], -1);
		sqlite3_str_appendall(s, "</h1><p>");
		esc(s, col[1], -1);
		sqlite3_str_appendf(s, " &middot; created %s &middot; modified %s</p>", col[2], col[3]);
		int type = sqlite3_column_int(st, 4);
		if (memo && type == 3) {
			sqlite3_str_appendall(s, "<p style=\"white-space:pre-wrap\">");
			esc(s, memo, -1);
			sqlite3_str_appendall(s, "</p>");
		} else if (memo && type == 2)
			svg(s, memo);
		else if (memo)
			list(s, memo);
		sqlite3_str_appendall(s, "</body></html>");
	}
	sqlite3_finalize(st);
	char *html = sqlite3_str_finish(s);
	jstring r = (*env)->NewStringUTF(env, html ? html : "");
	sqlite3_free(html);
	return r;
}

/* --- com.meltanix.shared.NDK --- */

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_NDK_search(JNIEnv *env, jclass cls, jstring pattern) {
	one(env, prep(env, "INSERT OR REPLACE INTO history VALUES(?1,(SELECT coalesce(max(t),0)+1 FROM history))",
		"s", pattern));
	return one(env, prep(env, "SELECT json_group_array(json_object('rowid',id,'text1',title,"
		"'text2',ltrim(folder||' '||datetime(modtime,'unixepoch','localtime')),"
		"'text3',iif(p>0, substr(memo,max(p-20,1),60), title)))"
		" FROM (SELECT *, iif(pwd OR type=2, 0, instr(lower(memo),lower(?1))) p FROM notes"
		" WHERE p>0 OR instr(lower(title),lower(?1)) ORDER BY modtime DESC, id DESC)", "s", pattern));
}

JNIEXPORT jstring JNICALL Java_com_meltanix_shared_NDK_getSearchHistory(JNIEnv *env, jclass cls) {
	return one(env, prep(env, "SELECT json_group_array(pattern) FROM (SELECT pattern FROM history ORDER BY t DESC)", ""));
}

/* --- com.meltanix.shared.JNI: commands with named parameters; a command's result is the first
 * column of the first row that its statements give, and no row at all is an error --- */

static const char *COMMANDS[][2] = {
	{"about", ABOUT_SQL},
	{"loadNotes", "SELECT json_object('notes',notes,'kdnr',kdnr,'znr',znr,'items',(SELECT json_group_array(name)"
		" FROM items)) FROM entries WHERE id=:rowid"},
	{"saveNotes", "UPDATE entries SET notes=:notes WHERE id=:rowid RETURNING 'Notes saved'"},
	{"getSignatureTitle", "SELECT json_array(json_array('Customer no.',kdnr),json_array('ZNr',znr))"
		" FROM entries WHERE id=:rowid"},
	{"getSignature", "SELECT json_object('kunde',kunde,'monteur',monteur) FROM entries WHERE id=:rowid"},
	{"setSignature", "UPDATE entries SET monteur=:monteur,kunde=:kunde WHERE id=:rowid RETURNING 'ok'"},
	{"loadQValues", "DELETE FROM qwork; INSERT INTO qwork SELECT query,question,value FROM answers WHERE entry=:rowid;"
		" SELECT '' FROM entries WHERE id=:rowid"},
	{"listQuestions", "SELECT json_group_array(json_object('id',id,'type',type,'title',title,'items',items))"
		" FROM (SELECT * FROM questions WHERE query=:query ORDER BY id)"},
	{"getQValue", "SELECT coalesce((SELECT value FROM qwork WHERE query=:query AND question=:question),'')"},
	{"setQValue", "INSERT OR REPLACE INTO qwork VALUES(:query,:question,:value) RETURNING ''"},
	{"saveQValues", "DELETE FROM answers WHERE entry=:rowid; INSERT INTO answers SELECT id,q.* FROM entries, qwork q"
		" WHERE id=:rowid; SELECT 'Answers saved' FROM entries WHERE id=:rowid"},
	{"getQueryHistory", "SELECT json_group_array(value) FROM (SELECT DISTINCT value FROM answers"
		" WHERE query=:query AND question=:question AND value<>'')"},
};

struct call {
	sqlite3_stmt *st[3];
	int n;
	char *result, *error;
};

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_meltanix_shared_JNI_##name

JNI(jlong, prepare)(JNIEnv *env, jclass cls, jstring command) {
	struct call *c = calloc(1, sizeof *c);
	char *name = jstr(env, command);
	const char *sql = NULL;
	for (size_t i = 0; name && i < sizeof COMMANDS / sizeof *COMMANDS; i++)
		if (!strcmp(name, COMMANDS[i][0]))
			sql = COMMANDS[i][1];
	if (!sql)
		c->error = sqlite3_mprintf("unknown command: %s", name ? name : "");
	else if (!open_db())
		c->error = sqlite3_mprintf("%s", dbError);
	while (sql && *sql && c->n < 3 && !c->error)
		if (sqlite3_prepare_v2(db, sql, -1, &c->st[c->n++], &sql) != SQLITE_OK)
			c->error = sqlite3_mprintf("%s", sqlite3_errmsg(db));
	free(name);
	return (jlong) (intptr_t) c;
}

static void bind(JNIEnv *env, jlong handle, jstring name, int value, jstring text) {
	struct call *c = (struct call *) (intptr_t) handle;
	char *n = jstr(env, name), *param = sqlite3_mprintf(":%s", n);
	for (int i = 0; i < c->n; i++) {
		int idx = sqlite3_bind_parameter_index(c->st[i], param);
		if (idx && text)
			bind_jstr(env, c->st[i], idx, text);
		else if (idx)
			sqlite3_bind_int(c->st[i], idx, value);
	}
	sqlite3_free(param);
	free(n);
}

JNI(void, paramInt)(JNIEnv *env, jclass cls, jlong handle, jstring name, jint value) {
	bind(env, handle, name, value, NULL);
}

JNI(void, paramStr)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring value) {
	bind(env, handle, name, 0, value);
}

JNI(jstring, getStr)(JNIEnv *env, jclass cls, jlong handle) {
	struct call *c = (struct call *) (intptr_t) handle;
	int rc;
	for (int i = 0; i < c->n && !c->error; i++) {
		while ((rc = sqlite3_step(c->st[i])) == SQLITE_ROW)
			if (!c->result)
				c->result = sqlite3_mprintf("%s", sqlite3_column_text(c->st[i], 0));
		if (rc != SQLITE_DONE)
			c->error = sqlite3_mprintf("%s", sqlite3_errmsg(db));
	}
	if (!c->result && !c->error)
		c->error = sqlite3_mprintf("not found");
	return c->result ? (*env)->NewStringUTF(env, c->result) : NULL;
}

JNI(jstring, finalize)(JNIEnv *env, jclass cls, jlong handle) {
	struct call *c = (struct call *) (intptr_t) handle;
	jstring r = (*env)->NewStringUTF(env, c->error ? c->error : "");
	for (int i = 0; i < c->n; i++)
		sqlite3_finalize(c->st[i]);
	sqlite3_free(c->result);
	sqlite3_free(c->error);
	free(c);
	return r;
}
