-- Stand-in for the company server's receipts database ("sqbxreceipts"): the schema the app reads and
-- writes, as plain SQLite (the app's SQLCipher stand-in opens it as it is). The stand-in server
-- builds version 1 from this file and writes the version number into the version table. It starts
-- with no receipts: they come from the devices' uploads.

CREATE TABLE version (CurrentReceiptVersion INTEGER);
INSERT INTO version VALUES (0);

-- AUTOINCREMENT: the server numbers new receipts above every number it ever gave (id = internalid).
CREATE TABLE receipt (internalid INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT DEFAULT '', date TEXT DEFAULT '',
	state INTEGER DEFAULT 0, location TEXT DEFAULT '', sendemail INTEGER DEFAULT 0, sendsms INTEGER DEFAULT 0,
	charges REAL DEFAULT 0, weight REAL DEFAULT 0, overridecharge INTEGER DEFAULT 0, surrogate TEXT DEFAULT '');
-- Same columns in the same order as receipt (the app copies a row with INSERT ... SELECT *).
CREATE TABLE pickupreceipt (internalid INTEGER PRIMARY KEY, id TEXT DEFAULT '', date TEXT DEFAULT '',
	state INTEGER DEFAULT 0, location TEXT DEFAULT '', sendemail INTEGER DEFAULT 0, sendsms INTEGER DEFAULT 0,
	charges REAL DEFAULT 0, weight REAL DEFAULT 0, overridecharge INTEGER DEFAULT 0, surrogate TEXT DEFAULT '');
CREATE TABLE package (internalid INTEGER PRIMARY KEY, receipt_internalid INTEGER, trackingnumber TEXT DEFAULT '',
	fulltrackingnumber TEXT DEFAULT '', imagefilename TEXT DEFAULT '', description TEXT DEFAULT '',
	damageinformation TEXT DEFAULT '', carrier_name TEXT DEFAULT '', service TEXT DEFAULT '',
	recipient_name TEXT DEFAULT '', recipient_location TEXT DEFAULT '', sender_name TEXT DEFAULT '',
	sender_email TEXT DEFAULT '', sender_cell TEXT DEFAULT '', manifestid INTEGER DEFAULT 0, mailboxno TEXT DEFAULT '',
	importcode TEXT DEFAULT '', department TEXT DEFAULT '', costcenter TEXT DEFAULT '', generatednumber TEXT DEFAULT '',
	proofofdeliveryimagefilename TEXT DEFAULT '');
CREATE TABLE contact (receipt_internalid INTEGER, type TEXT DEFAULT '', description TEXT DEFAULT '', content TEXT DEFAULT '');
CREATE TABLE customfield (internalid INTEGER PRIMARY KEY, receipt_internalid INTEGER, name TEXT DEFAULT '', value TEXT DEFAULT '');
CREATE TABLE location (receipt_internalid INTEGER, id INTEGER, name TEXT DEFAULT '', description TEXT DEFAULT '',
	lft INTEGER DEFAULT 0, rgt INTEGER DEFAULT 0, loctypeid INTEGER DEFAULT 0, parentid INTEGER DEFAULT 0, routeid INTEGER DEFAULT 0);
CREATE TABLE pickuplocation (internalid INTEGER PRIMARY KEY, receipt_internalid INTEGER, id INTEGER, lft INTEGER DEFAULT 0,
	rgt INTEGER DEFAULT 0, routeid INTEGER DEFAULT 0, requestedbyroom TEXT DEFAULT '');
CREATE TABLE user (receipt_internalid INTEGER, username TEXT DEFAULT '');
CREATE TABLE delivery (receipt_internalid INTEGER, id INTEGER, date TEXT DEFAULT '', statuscode TEXT DEFAULT '',
	statuschangeddate TEXT DEFAULT '', statuschangedby TEXT DEFAULT '', deliverer TEXT DEFAULT '', signatureid INTEGER DEFAULT -1,
	groupid TEXT DEFAULT '', deliverylocation TEXT DEFAULT '', nosignreason TEXT DEFAULT '');
CREATE TABLE changes (receipt_internalid INTEGER, deliveryid INTEGER, tablename TEXT DEFAULT '', field TEXT DEFAULT '',
	value TEXT DEFAULT '', oldvalue TEXT DEFAULT '');
CREATE TABLE notes (id INTEGER DEFAULT 0, internalreceiptid INTEGER, notetext TEXT DEFAULT '', notedate TEXT DEFAULT '',
	noteby TEXT DEFAULT '', onserver INTEGER DEFAULT 0);
CREATE TABLE routenotes (id INTEGER DEFAULT 0, routeid INTEGER, notetext TEXT DEFAULT '', notedate TEXT DEFAULT '',
	noteby TEXT DEFAULT '', location TEXT DEFAULT '', onserver INTEGER DEFAULT 0);
CREATE TABLE hdmmailrecords (internalid INTEGER PRIMARY KEY, recordid INTEGER, recipientname TEXT DEFAULT '',
	recipientid INTEGER DEFAULT 0, receivedby TEXT DEFAULT '', rcvdate TEXT, signature INTEGER DEFAULT 0, signedby TEXT DEFAULT '',
	statuschangedby TEXT DEFAULT '', recipientimportcode TEXT DEFAULT '', statuschangedate TEXT,
	mailstoragelocation TEXT DEFAULT '', deliverylocationid INTEGER DEFAULT 0, deliverylocation TEXT DEFAULT '',
	nosignreason TEXT DEFAULT '', hdmstatuscode TEXT DEFAULT '', deleted INTEGER DEFAULT 0, onserver INTEGER DEFAULT 0);
CREATE TABLE locationvisits (locationid INTEGER, routeid INTEGER, userid INTEGER, visitdate TEXT);
CREATE TABLE signature (signature TEXT);
