-- Schema and functions of the stat report (PostgreSQL). Load it once: psql -d <db> -f stat.sql
CREATE SCHEMA IF NOT EXISTS licence;
CREATE SCHEMA IF NOT EXISTS facture;
CREATE SCHEMA IF NOT EXISTS stat;

CREATE TABLE IF NOT EXISTS licence.labo ("IDLabo" text PRIMARY KEY, "NumIDFactPS" text NOT NULL);
CREATE TABLE IF NOT EXISTS facture.facture ("IDFacture" serial PRIMARY KEY, "IDLabo" text NOT NULL, "NumIDFactPS" text NOT NULL,
  "DateFacture" date NOT NULL, "TypeFacture" text NOT NULL, "Montant" numeric(10,2) NOT NULL);
CREATE TABLE IF NOT EXISTS facture.logop ("IDLogOp" serial PRIMARY KEY, "IDLabo" text NOT NULL, "NumIDFactPS" text NOT NULL,
  "DateOp" date NOT NULL, "Operation" text NOT NULL);
CREATE TABLE IF NOT EXISTS stat.stat ("IDStat" serial PRIMARY KEY, "IDLabo" text, "NumIDFactPS" text, "TypeFacture" text,
  "NbFacture" bigint, "Montant" numeric(10,2), "DateDebut" date, "DateFin" date);
CREATE TABLE IF NOT EXISTS stat.stat_logop ("IDStatLogOp" serial PRIMARY KEY, "IDLogOp" integer UNIQUE, "IDLabo" text,
  "NumIDFactPS" text, "DateOp" date, "Operation" text, "Copie" text);

-- The labos whose IDLabo and NumIDFactPS match the LIKE patterns ('%' for all).
CREATE OR REPLACE FUNCTION licence.get_labo(idlabo text, numidfactps text)
RETURNS TABLE ("IDLabo" text, "NumIDFactPS" text) LANGUAGE sql STABLE AS $$
  SELECT l."IDLabo", l."NumIDFactPS" FROM licence.labo l
  WHERE l."IDLabo" LIKE idlabo AND l."NumIDFactPS" LIKE numidfactps ORDER BY 1 $$;

-- The invoices of the window (days yyyyMMdd, both included) by labo, PS and invoice type.
CREATE OR REPLACE FUNCTION facture.v_stat_labo(idlabo text, numidfactps text, datedebut text, datefin text)
RETURNS TABLE ("IDStat" integer, "IDLabo" text, "NumIDFactPS" text, "TypeFacture" text, "NbFacture" bigint,
  "Montant" numeric, "DateDebut" date, "DateFin" date) LANGUAGE sql STABLE AS $$
  SELECT NULL::integer, f."IDLabo", f."NumIDFactPS", f."TypeFacture", count(*), sum(f."Montant"), datedebut::date, datefin::date
  FROM facture.facture f
  WHERE f."IDLabo" LIKE idlabo AND f."NumIDFactPS" LIKE numidfactps AND f."DateFacture" BETWEEN datedebut::date AND datefin::date
  GROUP BY f."IDLabo", f."NumIDFactPS", f."TypeFacture" ORDER BY 2, 3, 4 $$;

-- The logged operations of the window.
CREATE OR REPLACE FUNCTION facture.v_stat_logop(idlabo text, numidfactps text, datedebut text, datefin text)
RETURNS TABLE ("IDStatLogOp" integer, "IDLogOp" integer, "IDLabo" text, "NumIDFactPS" text, "DateOp" date, "Operation" text)
LANGUAGE sql STABLE AS $$
  SELECT NULL::integer, o."IDLogOp", o."IDLabo", o."NumIDFactPS", o."DateOp", o."Operation" FROM facture.logop o
  WHERE o."IDLabo" LIKE idlabo AND o."NumIDFactPS" LIKE numidfactps AND o."DateOp" BETWEEN datedebut::date AND datefin::date
  ORDER BY o."IDLogOp" $$;

-- Copies the rows (a JSON array) into stat.stat; returns the new keys in row order.
CREATE OR REPLACE FUNCTION stat.copy_stat(lignes json, tbl text)
RETURNS TABLE ("IDStat" integer) LANGUAGE plpgsql AS $$
#variable_conflict use_column
DECLARE r stat.stat;
BEGIN
  FOR r IN SELECT * FROM json_populate_recordset(NULL::stat.stat, lignes) LOOP
    INSERT INTO stat.stat ("IDLabo", "NumIDFactPS", "TypeFacture", "NbFacture", "Montant", "DateDebut", "DateFin")
    VALUES (r."IDLabo", r."NumIDFactPS", r."TypeFacture", r."NbFacture", r."Montant", r."DateDebut", r."DateFin")
    RETURNING "IDStat" INTO "IDStat";
    RETURN NEXT;
  END LOOP;
END $$;

-- Copies the rows into stat.stat_logop: a new operation is inserted and marked cree, one already
-- copied is updated and marked modifie. Returns the keys in row order.
CREATE OR REPLACE FUNCTION stat.copy_logop(lignes json, tbl text, cree text, modifie text)
RETURNS TABLE ("IDStatLogOp" integer) LANGUAGE plpgsql AS $$
#variable_conflict use_column
DECLARE r stat.stat_logop;
BEGIN
  FOR r IN SELECT * FROM json_populate_recordset(NULL::stat.stat_logop, lignes) LOOP
    UPDATE stat.stat_logop SET "IDLabo" = r."IDLabo", "NumIDFactPS" = r."NumIDFactPS", "DateOp" = r."DateOp",
      "Operation" = r."Operation", "Copie" = modifie
    WHERE "IDLogOp" = r."IDLogOp" RETURNING "IDStatLogOp" INTO "IDStatLogOp";
    IF NOT FOUND THEN
      INSERT INTO stat.stat_logop ("IDLogOp", "IDLabo", "NumIDFactPS", "DateOp", "Operation", "Copie")
      VALUES (r."IDLogOp", r."IDLabo", r."NumIDFactPS", r."DateOp", r."Operation", cree)
      RETURNING "IDStatLogOp" INTO "IDStatLogOp";
    END IF;
    RETURN NEXT;
  END LOOP;
END $$;
