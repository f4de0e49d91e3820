-- Esquema de la base de inventario con las tablas y columnas que lee Ixmevio.
CREATE SCHEMA IF NOT EXISTS comunicacion;
CREATE SCHEMA IF NOT EXISTS infraestructura;

-- Scripts que se ejecutan en los equipos
CREATE TABLE IF NOT EXISTS comunicacion.INFO_DOCUMENTO (
    ID_DOCUMENTO integer PRIMARY KEY,
    MENSAJE text NOT NULL
);

CREATE TABLE IF NOT EXISTS infraestructura.ADMI_MODELO_ELEMENTO (
    ID_MODELO_ELEMENTO integer PRIMARY KEY,
    NOMBRE_MODELO_ELEMENTO varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS infraestructura.INFO_ELEMENTO (
    ID_ELEMENTO integer PRIMARY KEY,
    MODELO_ELEMENTO_ID integer REFERENCES infraestructura.ADMI_MODELO_ELEMENTO
);

CREATE TABLE IF NOT EXISTS infraestructura.INFO_IP (
    ELEMENTO_ID integer REFERENCES infraestructura.INFO_ELEMENTO,
    IP varchar(45) NOT NULL
);
