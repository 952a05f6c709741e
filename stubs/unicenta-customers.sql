-- Stands in for uniCenta oPOS's database: its customers table, the columns posApps reads and writes.
CREATE TABLE IF NOT EXISTS customers (
    ID VARCHAR(255) NOT NULL,
    SEARCHKEY VARCHAR(255) NOT NULL,
    NAME VARCHAR(255) NOT NULL,
    FIRSTNAME VARCHAR(255),
    LASTNAME VARCHAR(255),
    EMAIL VARCHAR(255),
    PRIMARY KEY (ID),
    UNIQUE INDEX customers_skey_inx (SEARCHKEY)
);
