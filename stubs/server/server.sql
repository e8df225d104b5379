-- Stand-in for the company server's own records, never sent to a device: the customer and its
-- install code, the accounts' password hashes (hex SHA-1 of the password, what the Credentials
-- header is built from), the registered devices, the nonces and tokens handed out, the served
-- database versions and what the devices sent.

CREATE TABLE customer (customerno INTEGER PRIMARY KEY, customername TEXT, installcode TEXT, maxdevices INTEGER);
INSERT INTO customer VALUES (1001, 'Stand-in Mail Room', 'STANDIN-1001', 5);

-- locked 1: authenticate answers 423. Passwords: admin1, clerk1, viewer1, locked1, mfauser1.
CREATE TABLE account (username TEXT PRIMARY KEY COLLATE NOCASE, passwordsha1 TEXT, locked INTEGER DEFAULT 0);
INSERT INTO account VALUES ('admin', '6c7ca345f63f835cb353ff15bd6c5e052ec08e7a', 0),
	('clerk', '1b2c4d68324a3cef7408c71513071f997b331d72', 0), ('viewer', '23f2e056943a8e888789f2bba59110d7ed005258', 0),
	('locked', '7cc49371f8eab548a7c90a73465519879853b78f', 1), ('mfauser', '87e292caded623a47ab3bba9c127b2e28ad96af8', 0);

CREATE TABLE device (devicecode TEXT PRIMARY KEY, customerno INTEGER, devicename TEXT, serialno TEXT, clientversion TEXT,
	customname TEXT DEFAULT '', longitude TEXT, latitude TEXT, located TEXT, registered TEXT);
-- One row per customer number and user name (the Customerno and Username headers): the nonce last
-- given to it and the token of its last login.
CREATE TABLE login (name TEXT PRIMARY KEY, nonce TEXT, token TEXT, devicecode TEXT, username TEXT);
CREATE TABLE served (db TEXT, version INTEGER, md5 TEXT, passphrase TEXT, PRIMARY KEY (db, version));
CREATE TABLE upload (db TEXT, devicecode TEXT, version INTEGER, md5 TEXT, file TEXT, accepted INTEGER, received TEXT);
CREATE TABLE image (devicecode TEXT, json TEXT, received TEXT);
