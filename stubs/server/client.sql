-- Stand-in for the company server's main ("client", "sqbx") database: the tables and columns the app
-- reads and writes, as plain SQLite (the app's SQLCipher stand-in opens it as it is), with the
-- plainest data that lets each job run. The stand-in server builds version 1 from this file; with
-- each version it writes the version number into the version table and users.saltedpassword, the
-- offline password check: hex SHA-1 of (hex SHA-1 of the password, then the version number).
-- Passwords (see server.sql): admin/admin1, clerk/clerk1, viewer/viewer1, locked/locked1, mfauser/mfauser1.

CREATE TABLE version (CurrentDataVersion INTEGER);
INSERT INTO version VALUES (0);

CREATE TABLE customers (customerno INTEGER, customername TEXT, routing INTEGER DEFAULT 0, recoverysalt TEXT DEFAULT '',
	customdeliveryfield TEXT DEFAULT '', customdeliveryfieldmodify INTEGER DEFAULT 0, handheldmanifestedonly INTEGER DEFAULT 0,
	printslabels INTEGER DEFAULT 0, requireroutelocations INTEGER DEFAULT 0, labelcopies INTEGER DEFAULT 1,
	showalertsonverify INTEGER DEFAULT 0, highdensitymail INTEGER DEFAULT 0, chargebyweight INTEGER DEFAULT 0,
	defaultcharges REAL DEFAULT 0, defaultweight REAL DEFAULT 0, mylist1sayt INTEGER DEFAULT 0, mylist2sayt INTEGER DEFAULT 0,
	packcityresidentiallockersenabled INTEGER DEFAULT 0, recipientbadgeformat TEXT DEFAULT '');
INSERT INTO customers (customerno, customername, routing, recoverysalt, printslabels, highdensitymail, mylist1sayt)
	VALUES (1001, 'Stand-in Mail Room', 1, 'standin-salt', 1, 1, 1);

CREATE TABLE users (userid INTEGER PRIMARY KEY, username TEXT, f_name TEXT DEFAULT '', l_name TEXT DEFAULT '',
	usertype TEXT DEFAULT 'receiver', settinggroupid INTEGER DEFAULT 0, secretkey TEXT DEFAULT '', saltedpassword TEXT DEFAULT '');
INSERT INTO users (userid, username, f_name, l_name, usertype, secretkey) VALUES
	(1, 'admin', 'Ada', 'Admin', 'customeradmin', ''),
	(2, 'clerk', 'Carl', 'Clerk', 'receiver', ''),
	(3, 'viewer', 'Vera', 'Viewer', 'viewonly', ''),
	(4, 'locked', 'Lou', 'Locked', 'receiver', ''),
	(5, 'mfauser', 'Mia', 'Factor', 'receiver', '135790');

-- One row per registered device; the server adds it at registration and sets its custom name.
CREATE TABLE devices (devicecode TEXT, customname TEXT DEFAULT '');

CREATE TABLE receiptstatus (receiptstatusid INTEGER PRIMARY KEY, code TEXT, description TEXT, displayorder INTEGER,
	releasepackage INTEGER DEFAULT 0, requiresignature INTEGER DEFAULT 0, contactlessdelivery INTEGER DEFAULT 0,
	action INTEGER DEFAULT 0);
INSERT INTO receiptstatus VALUES (1, 'DELV', 'Delivered', 1, 1, 1, 0, 0), (2, 'STORE', 'Store', 2, 0, 0, 0, 1),
	(3, 'FETCH', 'Fetch', 3, 1, 0, 0, 1);
-- The actions a setting group (users.settinggroupid) is offered; a group with no rows is offered all.
CREATE TABLE receiptstatusfilter (settinggroupid INTEGER, statuscode TEXT, groupdefault INTEGER DEFAULT 0);
INSERT INTO receiptstatusfilter VALUES (2, 'STORE', 1);

CREATE TABLE carrier (carrierid INTEGER PRIMARY KEY, carriercode TEXT, shipvia INTEGER, displayname TEXT);
INSERT INTO carrier VALUES (1, 'UPS', 1, 'UPS'), (2, 'FEDEX', 2, 'FedEx'), (3, 'USPS', 3, 'USPS'), (4, 'OTHER', 4, 'Other');
CREATE TABLE carrierservice (carrierserviceid INTEGER PRIMARY KEY, servicecode TEXT, description TEXT,
	receiptfield TEXT DEFAULT '', value TEXT DEFAULT '', carriercode TEXT, baseservicecode TEXT);
INSERT INTO carrierservice (carrierserviceid, servicecode, description, carriercode, baseservicecode) VALUES
	(1, 'GND', 'Ground', 'UPS', 'GND'), (2, 'NDA', 'Next Day Air', 'UPS', 'NDA');

-- Patterns carry one delimiter character at each end; fieldnames names the parse pattern's groups.
CREATE TABLE trackingrules (trackingruleid INTEGER PRIMARY KEY, matchpattern TEXT, parsepattern TEXT DEFAULT '',
	carriercode TEXT, fieldnames TEXT DEFAULT '', ruleorder INTEGER);
INSERT INTO trackingrules VALUES (1, '/1Z[0-9A-Z]{16}/', '/1Z[0-9A-Z]{6}([0-9A-Z]{2})[0-9A-Z]{8}/', 'UPS', 'service', 1),
	(2, '/[0-9]{15}|92[0-9]{20}/', '/[0-9]{15}|92[0-9]{20}/', 'FEDEX', '', 2),
	(3, '/(420[0-9]{5})?9[0-9]{21}/', '/(?:420[0-9]{5})?(9[0-9]{21})/', 'USPS', 'trackingno', 3);
CREATE TABLE trackingruleservices (trackingruleid INTEGER, baseservicecode TEXT, servicevalue TEXT);
INSERT INTO trackingruleservices VALUES (1, 'GND', '03'), (1, 'NDA', '01');

CREATE TABLE customfielddesc (id INTEGER PRIMARY KEY, defaultfieldname TEXT, customfieldname TEXT DEFAULT '',
	isfieldon INTEGER DEFAULT 1, usecustomfieldname INTEGER DEFAULT 0, formula TEXT DEFAULT '', required INTEGER DEFAULT 0,
	settinggroupid INTEGER DEFAULT 0);
INSERT INTO customfielddesc (id, defaultfieldname, customfieldname, usecustomfieldname, required) VALUES
	(1, 'Recipient Name', 'Recipient', 0, 1), (2, 'Location', 'Location', 0, 0), (3, 'EMail', 'E-mail', 0, 0),
	(4, 'Cell', 'Cell', 0, 0), (5, 'Description', 'Description', 0, 0), (6, 'Storage Location', 'Shelf', 0, 0),
	(7, 'My List', 'Department', 1, 0);
-- Damages takes photos; UserField1 is filled by its formula from the chosen recipient.
INSERT INTO customfielddesc (id, defaultfieldname, customfieldname, usecustomfieldname, formula) VALUES
	(8, 'Damages', 'Damages', 0, ''),
	(9, 'UserField1', 'Cost code', 1, '=CONCATENATE(LEFT([recipientdepartment],3),"-",[recipientimportcode])');
CREATE TABLE mylistvalues (listtype TEXT, listvalue TEXT);
INSERT INTO mylistvalues VALUES ('1', 'Finance'), ('1', 'Sales');

CREATE TABLE inventorylocations (inventorylocationid INTEGER PRIMARY KEY, inventorylocationname TEXT, inventorylocationdesc TEXT DEFAULT '');
INSERT INTO inventorylocations VALUES (1, 'Shelf A', 'Front shelf'), (2, 'Shelf B', 'Back shelf');

-- Delivery locations form a nested set (lft/rgt); routes list them through routelocations.
CREATE TABLE locationtypes (locationtypeid INTEGER PRIMARY KEY, name TEXT, delivery INTEGER DEFAULT 0, icon TEXT DEFAULT 'loc_blank',
	pickup INTEGER DEFAULT 0, logvisit INTEGER DEFAULT 0);
INSERT INTO locationtypes VALUES (1, 'Building', 0, 'loc_city', 0, 0), (2, 'Floor', 0, 'loc_floor', 0, 0),
	(3, 'Office', 1, 'loc_office', 0, 1);
CREATE TABLE deliverylocations (deliverylocationid INTEGER PRIMARY KEY, deliverylocationname TEXT, deliverylocationdesc TEXT DEFAULT '',
	loctypeid INTEGER, parentlocationid INTEGER DEFAULT 0, lft INTEGER, rgt INTEGER, importcode TEXT DEFAULT '');
INSERT INTO deliverylocations VALUES (1, 'Main Building', 'Head office', 1, 0, 1, 8, 'MB'),
	(2, 'Floor 1', 'First floor', 2, 1, 2, 7, 'F1'), (3, 'Office 101', 'Accounts', 3, 2, 3, 4, 'O101'),
	(4, 'Office 102', 'Sales', 3, 2, 5, 6, 'O102');
CREATE TABLE routes (id INTEGER PRIMARY KEY, name TEXT, description TEXT DEFAULT '', color TEXT DEFAULT '#1E88E5');
INSERT INTO routes VALUES (1, 'Route A', 'Main building', '#1E88E5');
CREATE TABLE routelocations (routeid INTEGER, locationid INTEGER);
INSERT INTO routelocations VALUES (1, 1), (1, 2), (1, 3), (1, 4);
CREATE TABLE routeusers (routeid INTEGER, userid INTEGER);
CREATE TABLE statuslocation (statuscode TEXT, locationid INTEGER);
CREATE TABLE incomingpackages (trackingnumber TEXT, recipientname TEXT);

CREATE TABLE recipients (recipientno INTEGER PRIMARY KEY, recipientname TEXT DEFAULT '', recipientcompany TEXT DEFAULT '',
	recipientaddress1 TEXT DEFAULT '', recipientaddress2 TEXT DEFAULT '', recipientcity TEXT DEFAULT '', recipientstate TEXT DEFAULT '',
	recipientzip TEXT DEFAULT '', countrycode TEXT DEFAULT '', recipientlocation TEXT DEFAULT '', recipientphone TEXT DEFAULT '',
	recipientcell TEXT DEFAULT '', recipientfax TEXT DEFAULT '', recipientroom TEXT DEFAULT '', recipientssoid TEXT DEFAULT '',
	recipientemail TEXT DEFAULT '', sendemail INTEGER DEFAULT 0, sendsms INTEGER DEFAULT 0,
	dateadded TEXT DEFAULT '2024-01-01 00:00:00', moveindate TEXT DEFAULT '2024-01-01 00:00:00',
	moveoutdate TEXT DEFAULT '0000-00-00 00:00:00', graceperiod INTEGER DEFAULT 0, blockingperiod INTEGER DEFAULT 0,
	locationid INTEGER DEFAULT 0, importcode TEXT DEFAULT '', mailboxno TEXT DEFAULT '', department TEXT DEFAULT '',
	classification TEXT DEFAULT '', costcenter TEXT DEFAULT '', fromhandheld INTEGER DEFAULT 0);
INSERT INTO recipients (recipientno, recipientname, recipientcompany, recipientlocation, recipientcell, recipientroom,
	recipientemail, sendemail, locationid, importcode, mailboxno, department) VALUES
	(1, 'Alice Adams', 'Stand-in Ltd', 'Office 101: Accounts', '5550101', '101', 'alice@example.com', 1, 3, 'A100', '101', 'Finance'),
	(2, 'Bob Brown', 'Stand-in Ltd', 'Office 102: Sales', '5550102', '102', 'bob@example.com', 0, 4, 'B200', '102', 'Sales'),
	(3, 'Mona Mailstop', 'Stand-in Ltd', 'Office 101: Accounts', '5550103', '103', 'mona@example.com', 0, 3, 'M300', '103', 'Finance');
CREATE TABLE senders (senderno INTEGER PRIMARY KEY, sendername TEXT DEFAULT '', senderemail TEXT DEFAULT '', sendercell TEXT DEFAULT '',
	sendercompany TEXT DEFAULT '', senderaddress1 TEXT DEFAULT '', senderaddress2 TEXT DEFAULT '', sendercity TEXT DEFAULT '',
	senderstate TEXT DEFAULT '', senderzip TEXT DEFAULT '', fromhandheld INTEGER DEFAULT 0);
INSERT INTO senders (senderno, sendername, senderemail, sendercompany, sendercity) VALUES
	(1, 'Acme Supplies', 'orders@example.com', 'Acme', 'Springfield');
-- A device sends the accounts with onserver 0 and marks them 1; the server keeps what it gets.
CREATE TABLE senderaccounts (senderaccountid INTEGER PRIMARY KEY, carrier INTEGER, accountno INTEGER, senderno INTEGER,
	onserver INTEGER DEFAULT 0);
INSERT INTO senderaccounts VALUES (1, 1, 12345, 1, 0);
-- Recipients and senders added, edited or deleted on a device, sent back with the client upload.
CREATE TABLE changes (customerno INTEGER, changedid INTEGER, tablename TEXT, field TEXT DEFAULT '', value TEXT DEFAULT '',
	oldvalue TEXT DEFAULT '');

CREATE TABLE weights (weightfrom REAL, weightto REAL, charge REAL);
CREATE TABLE alerts (alertid INTEGER PRIMARY KEY, recipientname TEXT DEFAULT '', sendername TEXT DEFAULT '', trackingno TEXT DEFAULT '',
	message TEXT DEFAULT '', event TEXT DEFAULT '', ExpiryDate TEXT, carrier TEXT DEFAULT '', reassignrecipient TEXT DEFAULT '',
	StartDate TEXT, ponumber TEXT DEFAULT '');
INSERT INTO alerts (alertid, recipientname, message, ExpiryDate, StartDate)
	VALUES (1, 'Alice Adams', 'Call Alice before delivery', '0000-00-00', '2024-01-01 00:00:00');
CREATE TABLE zpltemplates (templateid INTEGER PRIMARY KEY, name TEXT, contents TEXT);
INSERT INTO zpltemplates VALUES (1, 'packagelabel.zpl', '^XA^FO40,40^A0N,30,30^FD[recipientname]^FS^FO40,80^A0N,25,25^FD[recipientlocation]^FS^FO40,120^BCN,80,Y,N,N^FD[track_barcode]^FS^FO40,240^A0N,25,25^FD[carrier] [trackingnumber] [track_date]^FS^XZ');
