-- Stand-in for the company server's receipts database ("sqbxreceipts"): the schema the app reads and
-- writes, as plain SQLite (the app's SQLCipher stand-in opens it as it is). The stand-in server
-- builds version 1 from this file and writes the version number into the version table. It starts
-- with the few waiting packages at the end of this file; the others come from the devices' uploads.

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

-- Packages received earlier on another device and still waiting: two for Alice Adams and one for Bob
-- Brown on Route A, and one pickup requested from Office 102. A package's internalid is its receipt's;
-- pickup receipts are numbered from the receipts' sequence, so a receipt made later never takes their number.
INSERT INTO receipt (internalid, id, date, location) VALUES (1, '1', '2025-01-06 09:00:00', 'Shelf A'),
	(2, '2', '2025-01-06 09:05:00', 'Shelf A'), (3, '3', '2025-01-06 09:10:00', 'Shelf B');
INSERT INTO package (internalid, receipt_internalid, trackingnumber, fulltrackingnumber, carrier_name, service, recipient_name,
	recipient_location, importcode) VALUES (1, 1, '1Z999AA10100000011', '1Z999AA10100000011', 'UPS', 'NDA', 'Alice Adams', 'Office 101', 'A100'),
	(2, 2, '1Z999AA10100000022', '1Z999AA10100000022', 'UPS', 'NDA', 'Alice Adams', 'Office 101', 'A100'),
	(3, 3, '1Z999AA10300000033', '1Z999AA10300000033', 'UPS', 'GND', 'Bob Brown', 'Office 102', 'B200');
INSERT INTO location (receipt_internalid, id, name, description, lft, rgt, loctypeid, parentid, routeid) VALUES
	(1, 3, 'Office 101', 'Accounts', 3, 4, 3, 2, 1), (2, 3, 'Office 101', 'Accounts', 3, 4, 3, 2, 1),
	(3, 4, 'Office 102', 'Sales', 5, 6, 3, 2, 1);
INSERT INTO pickupreceipt (internalid, id, date) VALUES (4, '4', '2025-01-06 09:15:00');
INSERT INTO package (internalid, receipt_internalid, trackingnumber, fulltrackingnumber, carrier_name, recipient_name)
	VALUES (4, 4, '1Z999AA10300000044', '1Z999AA10300000044', 'UPS', 'Bob Brown');
INSERT INTO pickuplocation (internalid, receipt_internalid, id, lft, rgt, routeid, requestedbyroom) VALUES (1, 4, 4, 5, 6, 1, '102');
UPDATE sqlite_sequence SET seq = 4 WHERE name = 'receipt';
