-- Stand-in for the station's database (MariaDB): the database smkenter, the columns of
-- sm_oilvouch that 微开票's DataService reads, a few fuel transactions, and the read-only user
-- that the server stand-in's station config names. Loading it again changes nothing.
CREATE DATABASE IF NOT EXISTS smkenter;
USE smkenter;

CREATE TABLE IF NOT EXISTS sm_oilvouch (
    sinopecnodeno VARCHAR(20) NOT NULL,
    oilgunno INT NOT NULL,
    takedate DATETIME NOT NULL,
    ttc INT NOT NULL,
    cardno VARCHAR(20),
    oilno VARCHAR(10),
    ctc INT,
    balance DECIMAL(12, 2),
    openo VARCHAR(10),
    liter DECIMAL(10, 2),
    price DECIMAL(8, 2),
    amount DECIMAL(12, 2),
    pumpno DECIMAL(14, 2),
    orderno VARCHAR(32),
    ctime DATETIME NOT NULL,
    utime DATETIME
);

INSERT INTO sm_oilvouch
SELECT * FROM (
    SELECT '32900001' a, 3 b, NOW() - INTERVAL 50 MINUTE c, 1001 d, '1000113200001234' e, '92' f, 12 g, 1520.50 h,
        '007' i, 40.54 j, 7.40 k, 300.00 l, 182034.17 m, 'POS0012026000001' n, NOW() - INTERVAL 49 MINUTE o,
        NOW() - INTERVAL 49 MINUTE p
    UNION ALL
    SELECT '32900001', 7, NOW() - INTERVAL 30 MINUTE, 1002, '1000113200005678', '0', 3, 860.00, '007', 112.50, 7.29, 820.50, 95120.80, 'POS0012026000002', NOW() - INTERVAL 29 MINUTE, NOW() - INTERVAL 29 MINUTE
    UNION ALL
    SELECT '32900001', 2, NOW() - INTERVAL 10 MINUTE, 1003, '', '95', 0, 0, '011', 25.35, 7.89, 200.00, 60233.01, 'POS0012026000003', NOW() - INTERVAL 9 MINUTE, NOW() - INTERVAL 9 MINUTE
) seed
WHERE NOT EXISTS (SELECT 1 FROM sm_oilvouch);

CREATE USER IF NOT EXISTS 'sm'@'localhost' IDENTIFIED BY 'sm2026';
CREATE USER IF NOT EXISTS 'sm'@'127.0.0.1' IDENTIFIED BY 'sm2026';
GRANT SELECT ON smkenter.* TO 'sm'@'localhost';
GRANT SELECT ON smkenter.* TO 'sm'@'127.0.0.1';
