-- crl2db schema (MariaDB; the service's sessions run with sql_mode=ORACLE)
CREATE TABLE IF NOT EXISTS ca (
    idca INT PRIMARY KEY,
    dn VARCHAR(512),
    status CHAR(1) NOT NULL DEFAULT 'T',   -- T: active, E: error, R: revoked by a LAR
    validity INT,                          -- hours
    pollinterval INT,                      -- minutes
    valext INT,                            -- extended delay, hours
    data BLOB,                             -- the CA's certificate (DER)
    certnum VARCHAR(64),
    oidpc VARCHAR(128),
    pcategory VARCHAR(64),
    ptype VARCHAR(64),
    service VARCHAR(64),
    niveau INT
);

CREATE TABLE IF NOT EXISTS crl (
    idcrl INT PRIMARY KEY,
    idcrlissuer INT NOT NULL,
    url VARCHAR(1024),
    version VARCHAR(8),
    subject CHAR(1),                       -- A: authority revocation list (LAR)
    type VARCHAR(32),
    thisupdate DATETIME,
    nextupdate DATETIME,
    nextpoll DATETIME,
    crlnumber DECIMAL(65),
    indirect INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS requestcrl (
    idrequest INT AUTO_INCREMENT PRIMARY KEY,
    idcrl INT NOT NULL,
    requestdate DATETIME NOT NULL,
    status CHAR(1) NOT NULL,               -- A: asked, T: done, E: error
    processdate DATETIME
);

CREATE TABLE IF NOT EXISTS crlrevoked (
    idcrl INT NOT NULL,
    serial VARCHAR(64) NOT NULL,
    revocationdate DATETIME,
    INDEX (idcrl)
);

CREATE TABLE IF NOT EXISTS crllog (
    idlog INT AUTO_INCREMENT PRIMARY KEY,
    idcrl INT NOT NULL,
    logdate DATETIME(3) NOT NULL,
    state VARCHAR(16) NOT NULL,            -- IN PROGRESS, OK, ERROR
    message VARCHAR(512),
    INDEX (idcrl)
);

CREATE OR REPLACE PROCEDURE getCAInfos(p_idcrl INT, p_idcrlissuer INT)
    SELECT ca.idca, ca.status, ca.validity, ca.pollinterval, ca.valext, ca.dn,
           ca.oidpc AS OIDPC, ca.pcategory AS PCATEGORY, ca.ptype AS PTYPE,
           ca.service AS SERVICE, ca.niveau AS NIVEAU
    FROM crl JOIN ca ON ca.idca = crl.idcrlissuer
    WHERE crl.idcrl = p_idcrl AND crl.idcrlissuer = p_idcrlissuer;
