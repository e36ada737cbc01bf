-- Tables of the calculations: psql -f src/main/resources/schema.sql
CREATE TABLE IF NOT EXISTS sieau_parameters (parameter text PRIMARY KEY, value text);
CREATE TABLE IF NOT EXISTS hydrometry_measures (idstation int, typeid int, date timestamp, value double precision);
CREATE TABLE IF NOT EXISTS piezometry_measures (idstation int, typeid int, date timestamp, value double precision, ngf double precision);
CREATE TABLE IF NOT EXISTS chroniques_pluvio (codepluviometre int, codepoint int NOT NULL DEFAULT 0, typeid int,
  datemesure timestamp, valeurmesure double precision);
CREATE TABLE IF NOT EXISTS pluviometers (id int PRIMARY KEY, code text UNIQUE);
CREATE TABLE IF NOT EXISTS data_types (id int PRIMARY KEY, name text, stationtype text);
CREATE TABLE IF NOT EXISTS points_prel (stationtype text, idstation int, typeid int, typepoint int, point int);
CREATE TABLE IF NOT EXISTS iaeau_models (idmodel serial PRIMARY KEY, idstation int, stationtype text, typemodel text, name text,
  params text, typeid int, horizon int, horizonmode text, version text, updatelogin text);
CREATE TABLE IF NOT EXISTS pred_measures (idstation int, idmodel int, modelname text, stationtype text, typeid int,
  serie timestamp, date timestamp, value double precision, min double precision, max double precision, gap double precision,
  doubtmin double precision, doubtmax double precision, scenario text, seriename text, horizon int, horizonmode text,
  diff int, learning boolean);
CREATE TABLE IF NOT EXISTS generic_measures (objecttype text, code int, measuretype int, value double precision,
  value2 double precision, value3 double precision, text text);
CREATE TABLE IF NOT EXISTS iaeau_learnings (idstation int, stationtypecode text, typemodel text, apprentissageid text,
  date timestamp, comment text, login text, status int, score double precision, idmodel int);
CREATE TABLE IF NOT EXISTS management_units_aup (idug int, aup double precision);
