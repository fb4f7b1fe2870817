/*
 * A stand-in for the native extract library that the classes in com.elverel.extract load by the
 * name TableauExtract. The real library can't be had here, so this small replacement, written from
 * the Java declarations, keeps each extract as an SQLite database: each table is an SQLite table
 * of the same name and columns, and the column types and collations are kept in two tables of
 * its own, _extract_tables and _extract_columns. Strings from and to Java are null-terminated
 * UTF-16; the last error message is a wchar_t string.
 */
#include <sqlite3.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

/* The same numbers as the Java enums Result and Type. */
enum { SUCCESS, NULL_ARGUMENT, NOT_INITIALIZED, TABLE_ALREADY_EXISTS, TABLE_NOT_FOUND,
	SCHEMA_MISMATCH, OUT_OF_RANGE, WRONG_TYPE, FILE_ERROR, DATABASE_ERROR };
enum { INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME, DURATION, CHAR_STRING, UNICODE_STRING, SPATIAL };
static const char *type_names[] = { "INTEGER", "DOUBLE", "BOOLEAN", "DATE", "DATETIME", "DURATION",
	"CHAR_STRING", "UNICODE_STRING", "SPATIAL" };

typedef struct { uint16_t *name; int type, collation; } Column;
typedef struct { Column *cols; int count, collation; } TableDef;
typedef struct Extract { sqlite3 *db; struct Table *tables; struct Extract *next; } Extract;
/* insert is the table's INSERT statement, prepared by its first insert and kept until the database
 * is closed. */
typedef struct Table { Extract *extract; char *name; TableDef *def; sqlite3_stmt *insert; struct Table *next; } Table;
/* kind is 0 for an unset value, else SQLITE_INTEGER, SQLITE_FLOAT or SQLITE_TEXT. */
typedef struct { int kind; sqlite3_int64 i; double d; char *text; } Value;
typedef struct { TableDef *def; Value *values; } Row;

static int initialized;
static Extract *open_extracts; /* the extracts whose database is still open */
static wchar_t last_error[1024];

/* Keeps the message, decoded from UTF-8, for TabGetLastErrorMessage, and returns rc. */
static int fail(int rc, const char *format, ...) {
	char message[1024];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	const unsigned char *s = (const unsigned char *)message;
	size_t n = 0;
	while (*s) {
		unsigned c = *s++;
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		for (c &= 0x7F >> more; more-- && (*s & 0xC0) == 0x80; s++)
			c = c << 6 | (*s & 0x3F);
		last_error[n++] = c;
	}
	last_error[n] = 0;
	return rc;
}

static int db_fail(sqlite3 *db) {
	return fail(DATABASE_ERROR, "%s", sqlite3_errmsg(db));
}

static size_t u16len(const uint16_t *s) {
	size_t n = 0;
	while (s[n])
		n++;
	return n;
}

static uint16_t *u16dup(const uint16_t *s) {
	size_t size = (u16len(s) + 1) * sizeof *s;
	return memcpy(malloc(size), s, size);
}

/* UTF-16 to UTF-8, freed with sqlite3_free. */
static char *utf8(const uint16_t *s) {
	size_t n = u16len(s);
	char *out = sqlite3_malloc64(n * 3 + 1), *o = out;
	for (size_t i = 0; i < n; i++) {
		uint32_t c = s[i];
		if (c >= 0xD800 && c < 0xDC00 && s[i + 1] >= 0xDC00 && s[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
		if (c < 0x80) {
			*o++ = c;
			continue;
		}
		int more = c < 0x800 ? 1 : c < 0x10000 ? 2 : 3;
		*o++ = (0xFF00 >> (more + 1)) | c >> 6 * more;
		while (more--)
			*o++ = 0x80 | (c >> 6 * more & 0x3F);
	}
	*o = 0;
	return out;
}

static TableDef *copy_def(const TableDef *d) {
	TableDef *copy = calloc(1, sizeof *copy);
	copy->collation = d->collation;
	copy->count = d->count;
	copy->cols = calloc(d->count + 1, sizeof *copy->cols);
	for (int i = 0; i < d->count; i++) {
		copy->cols[i] = d->cols[i];
		copy->cols[i].name = u16dup(d->cols[i].name);
	}
	return copy;
}

static void free_def(TableDef *d) {
	for (int i = 0; i < d->count; i++)
		free(d->cols[i].name);
	free(d->cols);
	free(d);
}

static int check_def(const TableDef *d) {
	return d ? SUCCESS : fail(NULL_ARGUMENT, "the table definition handle is null");
}

static int check_column(const TableDef *d, int i) {
	int rc = check_def(d);
	if (rc == SUCCESS && (i < 0 || i >= d->count))
		rc = fail(OUT_OF_RANGE, "column index %d is out of range: there are %d columns", i, d->count);
	return rc;
}

static int check_extract(const Extract *e) {
	if (!e)
		return fail(NULL_ARGUMENT, "the extract handle is null");
	if (!e->db)
		return fail(NOT_INITIALIZED, "the extract was closed by the API's cleanup");
	return SUCCESS;
}

/* Commits and closes the extract's database, if it is still open. */
static int finish(Extract *e) {
	if (!e->db)
		return SUCCESS;
	int rc = sqlite3_exec(e->db, "COMMIT", NULL, NULL, NULL) == SQLITE_OK ? SUCCESS : db_fail(e->db);
	for (Table *t = e->tables; t; t = t->next) {
		sqlite3_finalize(t->insert);
		t->insert = NULL;
	}
	sqlite3_close(e->db);
	e->db = NULL;
	return rc;
}

/* The API */

int TabExtractAPIInitialize(void) {
	initialized = 1;
	return SUCCESS;
}

int TabExtractAPICleanup(void) {
	if (!initialized)
		return fail(NOT_INITIALIZED, "the extract API is not initialized");
	int rc = SUCCESS;
	for (Extract *e = open_extracts; e; e = e->next)
		if (finish(e) != SUCCESS)
			rc = DATABASE_ERROR;
	open_extracts = NULL;
	initialized = 0;
	return rc;
}

const wchar_t *TabGetLastErrorMessage(void) {
	return last_error;
}

/* Extracts */

int TabExtractCreate(void **extractReturn, const uint16_t *path) {
	if (!initialized)
		return fail(NOT_INITIALIZED, "the extract API is not initialized");
	char *file = utf8(path);
	sqlite3 *db;
	int rc = sqlite3_open_v2(file, &db, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
	if (rc == SQLITE_OK)
		rc = sqlite3_exec(db, "BEGIN;"
			"CREATE TABLE IF NOT EXISTS _extract_tables(name TEXT PRIMARY KEY, collation INTEGER);"
			"CREATE TABLE IF NOT EXISTS _extract_columns(tbl TEXT, pos INTEGER, name TEXT, type INTEGER, collation INTEGER)",
			NULL, NULL, NULL);
	if (rc != SQLITE_OK) {
		fail(FILE_ERROR, "cannot open or create the extract %s: %s", file, sqlite3_errmsg(db));
		sqlite3_close(db);
		sqlite3_free(file);
		return FILE_ERROR;
	}
	sqlite3_free(file);
	Extract *e = calloc(1, sizeof *e);
	e->db = db;
	e->next = open_extracts;
	open_extracts = e;
	*extractReturn = e;
	return SUCCESS;
}

int TabExtractClose(void *extract) {
	Extract *e = extract;
	if (!e)
		return fail(NULL_ARGUMENT, "the extract handle is null");
	if (e->db) {
		Extract **p = &open_extracts;
		while (*p != e)
			p = &(*p)->next;
		*p = e->next;
	}
	int rc = finish(e);
	while (e->tables) {
		Table *t = e->tables;
		e->tables = t->next;
		sqlite3_free(t->name);
		free_def(t->def);
		free(t);
	}
	free(e);
	return rc;
}

/* Looks the table up: SQLITE_ROW with its default collation when it is there, SQLITE_DONE when
 * it isn't, else an SQLite error code. */
static int find_table(Extract *e, const char *name, int *collation) {
	sqlite3_stmt *st;
	int rc = sqlite3_prepare_v2(e->db, "SELECT collation FROM _extract_tables WHERE name = ?", -1, &st, NULL);
	if (rc != SQLITE_OK)
		return rc;
	sqlite3_bind_text(st, 1, name, -1, SQLITE_STATIC);
	rc = sqlite3_step(st);
	if (rc == SQLITE_ROW && collation)
		*collation = sqlite3_column_int(st, 0);
	sqlite3_finalize(st);
	return rc;
}

static Table *new_table(Extract *e, char *name, TableDef *def) {
	Table *t = calloc(1, sizeof *t);
	t->extract = e;
	t->name = name;
	t->def = def;
	t->next = e->tables;
	e->tables = t;
	return t;
}

int TabExtractAddTable(void *extract, const uint16_t *name16, void *tableDefinition, void **table) {
	Extract *e = extract;
	TableDef *d = tableDefinition;
	int rc = check_extract(e);
	if (rc != SUCCESS)
		return rc;
	if (check_def(d) != SUCCESS)
		return NULL_ARGUMENT;
	char *name = utf8(name16);
	rc = find_table(e, name, NULL);
	if (rc == SQLITE_ROW) {
		fail(TABLE_ALREADY_EXISTS, "the table %s already exists", name);
		sqlite3_free(name);
		return TABLE_ALREADY_EXISTS;
	}
	sqlite3_str *sql = sqlite3_str_new(e->db);
	sqlite3_str_appendf(sql, "CREATE TABLE \"%w\"(", name);
	for (int i = 0; i < d->count; i++) {
		char *column = utf8(d->cols[i].name);
		int type = d->cols[i].type;
		sqlite3_str_appendf(sql, "%s\"%w\" %s", i ? ", " : "", column,
			type == DOUBLE ? "REAL" : type == INTEGER || type == BOOLEAN ? "INTEGER" : "TEXT");
		sqlite3_free(column);
	}
	sqlite3_str_appendall(sql, ")");
	char *create = sqlite3_str_finish(sql);
	sqlite3_stmt *st = NULL;
	rc = rc == SQLITE_DONE ? sqlite3_exec(e->db, create, NULL, NULL, NULL) : rc;
	if (rc == SQLITE_OK)
		rc = sqlite3_prepare_v2(e->db, "INSERT INTO _extract_tables VALUES (?, ?)", -1, &st, NULL);
	if (rc == SQLITE_OK) {
		sqlite3_bind_text(st, 1, name, -1, SQLITE_STATIC);
		sqlite3_bind_int(st, 2, d->collation);
		rc = sqlite3_step(st) == SQLITE_DONE ? SQLITE_OK : SQLITE_ERROR;
		sqlite3_finalize(st);
	}
	if (rc == SQLITE_OK)
		rc = sqlite3_prepare_v2(e->db, "INSERT INTO _extract_columns VALUES (?, ?, ?, ?, ?)", -1, &st, NULL);
	for (int i = 0; rc == SQLITE_OK && i < d->count; i++) {
		sqlite3_bind_text(st, 1, name, -1, SQLITE_STATIC);
		sqlite3_bind_int(st, 2, i);
		sqlite3_bind_text16(st, 3, d->cols[i].name, -1, SQLITE_STATIC);
		sqlite3_bind_int(st, 4, d->cols[i].type);
		sqlite3_bind_int(st, 5, d->cols[i].collation);
		rc = sqlite3_step(st) == SQLITE_DONE ? sqlite3_reset(st) : SQLITE_ERROR;
	}
	sqlite3_finalize(st);
	sqlite3_free(create);
	if (rc != SQLITE_OK) {
		sqlite3_free(name);
		return db_fail(e->db);
	}
	*table = new_table(e, name, copy_def(d));
	return SUCCESS;
}

int TabExtractOpenTable(void *extract, const uint16_t *name16, void **table) {
	Extract *e = extract;
	int rc = check_extract(e);
	if (rc != SUCCESS)
		return rc;
	char *name = utf8(name16);
	TableDef *d = calloc(1, sizeof *d);
	sqlite3_stmt *st = NULL;
	rc = find_table(e, name, &d->collation);
	if (rc == SQLITE_DONE) {
		fail(TABLE_NOT_FOUND, "there is no table %s", name);
		rc = TABLE_NOT_FOUND;
	} else if (rc != SQLITE_ROW || sqlite3_prepare_v2(e->db,
			"SELECT name, type, collation FROM _extract_columns WHERE tbl = ? ORDER BY pos", -1, &st, NULL) != SQLITE_OK) {
		rc = db_fail(e->db);
	} else {
		sqlite3_bind_text(st, 1, name, -1, SQLITE_STATIC);
		while (sqlite3_step(st) == SQLITE_ROW) {
			d->cols = realloc(d->cols, (d->count + 1) * sizeof *d->cols);
			d->cols[d->count++] = (Column){ u16dup(sqlite3_column_text16(st, 0)),
				sqlite3_column_int(st, 1), sqlite3_column_int(st, 2) };
		}
		rc = sqlite3_finalize(st) == SQLITE_OK ? SUCCESS : db_fail(e->db);
	}
	if (rc != SUCCESS) {
		free_def(d);
		sqlite3_free(name);
		return rc;
	}
	*table = new_table(e, name, d);
	return SUCCESS;
}

int TabExtractHasTable(void *extract, const uint16_t *name16, int *hasTable) {
	Extract *e = extract;
	int rc = check_extract(e);
	if (rc != SUCCESS)
		return rc;
	char *name = utf8(name16);
	rc = find_table(e, name, NULL);
	sqlite3_free(name);
	if (rc != SQLITE_ROW && rc != SQLITE_DONE)
		return db_fail(e->db);
	*hasTable = rc == SQLITE_ROW;
	return SUCCESS;
}

/* Tables */

int TabTableInsert(void *table, void *row) {
	Table *t = table;
	Row *r = row;
	if (!t)
		return fail(NULL_ARGUMENT, "the table handle is null");
	if (!r)
		return fail(NULL_ARGUMENT, "the row handle is null");
	int rc = check_extract(t->extract);
	if (rc != SUCCESS)
		return rc;
	int same = r->def->count == t->def->count;
	for (int i = 0; same && i < t->def->count; i++)
		same = r->def->cols[i].type == t->def->cols[i].type;
	if (!same)
		return fail(SCHEMA_MISMATCH, "the row's definition doesn't match the table %s", t->name);
	if (!t->insert) {
		sqlite3_str *sql = sqlite3_str_new(t->extract->db);
		sqlite3_str_appendf(sql, "INSERT INTO \"%w\" VALUES (", t->name);
		for (int i = 0; i < t->def->count; i++)
			sqlite3_str_appendall(sql, i ? ", ?" : "?");
		sqlite3_str_appendall(sql, ")");
		char *insert = sqlite3_str_finish(sql);
		rc = sqlite3_prepare_v2(t->extract->db, insert, -1, &t->insert, NULL);
		sqlite3_free(insert);
		if (rc != SQLITE_OK)
			return db_fail(t->extract->db);
	}
	sqlite3_stmt *st = t->insert;
	for (int i = 0; i < r->def->count; i++) {
		Value *v = &r->values[i];
		if (v->kind == SQLITE_INTEGER)
			sqlite3_bind_int64(st, i + 1, v->i);
		else if (v->kind == SQLITE_FLOAT)
			sqlite3_bind_double(st, i + 1, v->d);
		else if (v->kind == SQLITE_TEXT)
			sqlite3_bind_text(st, i + 1, v->text, -1, SQLITE_STATIC);
	}
	rc = sqlite3_step(st);
	sqlite3_reset(st);
	sqlite3_clear_bindings(st);
	return rc == SQLITE_DONE ? SUCCESS : db_fail(t->extract->db);
}

int TabTableGetTableDefinition(void *table, void **tableDefinition) {
	Table *t = table;
	if (!t)
		return fail(NULL_ARGUMENT, "the table handle is null");
	*tableDefinition = copy_def(t->def);
	return SUCCESS;
}

/* Table definitions */

int TabTableDefinitionCreate(void **handle) {
	*handle = calloc(1, sizeof(TableDef));
	return SUCCESS;
}

int TabTableDefinitionClose(void *handle) {
	int rc = check_def(handle);
	if (rc == SUCCESS)
		free_def(handle);
	return rc;
}

int TabTableDefinitionGetDefaultCollation(void *handle, int *collation) {
	int rc = check_def(handle);
	if (rc == SUCCESS)
		*collation = ((TableDef *)handle)->collation;
	return rc;
}

int TabTableDefinitionSetDefaultCollation(void *handle, int collation) {
	int rc = check_def(handle);
	if (rc == SUCCESS)
		((TableDef *)handle)->collation = collation;
	return rc;
}

int TabTableDefinitionAddColumnWithCollation(void *handle, const uint16_t *columnName, int type, int collation) {
	TableDef *d = handle;
	int rc = check_def(d);
	if (rc != SUCCESS)
		return rc;
	d->cols = realloc(d->cols, (d->count + 1) * sizeof *d->cols);
	d->cols[d->count++] = (Column){ u16dup(columnName), type, collation };
	return SUCCESS;
}

int TabTableDefinitionAddColumn(void *handle, const uint16_t *columnName, int type) {
	if (check_def(handle) != SUCCESS)
		return NULL_ARGUMENT;
	return TabTableDefinitionAddColumnWithCollation(handle, columnName, type, ((TableDef *)handle)->collation);
}

int TabTableDefinitionGetColumnCount(void *handle, int *count) {
	int rc = check_def(handle);
	if (rc == SUCCESS)
		*count = ((TableDef *)handle)->count;
	return rc;
}

int TabTableDefinitionGetColumnName(void *handle, int i, void **name) {
	int rc = check_column(handle, i);
	if (rc == SUCCESS)
		*name = ((TableDef *)handle)->cols[i].name;
	return rc;
}

int TabTableDefinitionGetColumnType(void *handle, int i, int *type) {
	int rc = check_column(handle, i);
	if (rc == SUCCESS)
		*type = ((TableDef *)handle)->cols[i].type;
	return rc;
}

int TabTableDefinitionGetColumnCollation(void *handle, int i, int *collation) {
	int rc = check_column(handle, i);
	if (rc == SUCCESS)
		*collation = ((TableDef *)handle)->cols[i].collation;
	return rc;
}

/* Rows */

int TabRowCreate(void **rowReturn, void *tableDef) {
	if (check_def(tableDef) != SUCCESS)
		return NULL_ARGUMENT;
	Row *r = calloc(1, sizeof *r);
	r->def = copy_def(tableDef);
	r->values = calloc(r->def->count + 1, sizeof *r->values);
	*rowReturn = r;
	return SUCCESS;
}

int TabRowClose(void *row) {
	Row *r = row;
	if (!r)
		return fail(NULL_ARGUMENT, "the row handle is null");
	for (int i = 0; i < r->def->count; i++)
		sqlite3_free(r->values[i].text);
	free(r->values);
	free_def(r->def);
	free(r);
	return SUCCESS;
}

/* Stores the value in column i, after checking that the column is of the given type (any type,
 * where type is -1). Takes the value's text, allocated by SQLite. */
static int set(Row *r, int i, int type, Value value) {
	int rc = r ? check_column(r->def, i) : fail(NULL_ARGUMENT, "the row handle is null");
	int column_type = rc == SUCCESS ? r->def->cols[i].type : type;
	if (type >= 0 && type != column_type)
		rc = fail(WRONG_TYPE, "column %d is of type %s, not %s", i, type_names[column_type], type_names[type]);
	if (rc != SUCCESS) {
		sqlite3_free(value.text);
		return rc;
	}
	sqlite3_free(r->values[i].text);
	r->values[i] = value;
	return SUCCESS;
}

static int set_text(Row *r, int i, int type, char *text) {
	return set(r, i, type, (Value){ SQLITE_TEXT, .text = text });
}

int TabRowSetNull(void *row, int i) {
	return set(row, i, -1, (Value){ 0 });
}

int TabRowSetInteger(void *row, int i, int value) {
	return set(row, i, INTEGER, (Value){ SQLITE_INTEGER, .i = value });
}

int TabRowSetLongInteger(void *row, int i, int64_t value) {
	return set(row, i, INTEGER, (Value){ SQLITE_INTEGER, .i = value });
}

int TabRowSetBoolean(void *row, int i, int value) {
	return set(row, i, BOOLEAN, (Value){ SQLITE_INTEGER, .i = value != 0 });
}

int TabRowSetDouble(void *row, int i, double value) {
	return set(row, i, DOUBLE, (Value){ SQLITE_FLOAT, .d = value });
}

int TabRowSetString(void *row, int i, const uint16_t *value) {
	return set_text(row, i, UNICODE_STRING, utf8(value));
}

int TabRowSetCharString(void *row, int i, const char *value) {
	return set_text(row, i, CHAR_STRING, sqlite3_mprintf("%s", value));
}

int TabRowSetSpatial(void *row, int i, const char *wkb) {
	return set_text(row, i, SPATIAL, sqlite3_mprintf("%s", wkb));
}

int TabRowSetDate(void *row, int i, int year, int month, int day) {
	return set_text(row, i, DATE, sqlite3_mprintf("%04d-%02d-%02d", year, month, day));
}

int TabRowSetDateTime(void *row, int i, int year, int month, int day, int hour, int min, int sec, int frac) {
	return set_text(row, i, DATETIME, sqlite3_mprintf("%04d-%02d-%02d %02d:%02d:%02d.%04d",
		year, month, day, hour, min, sec, frac));
}

int TabRowSetDuration(void *row, int i, int isNegative, int days, int hours, int mins, int secs) {
	return set_text(row, i, DURATION, sqlite3_mprintf("%s%d %02d:%02d:%02d",
		isNegative ? "-" : "", days, hours, mins, secs));
}
