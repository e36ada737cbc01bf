-- Example rows for the calculations and their tests: Hydratec model 1, CAMELS model 2 (station 10, SAFRAN cells
-- 101 to 104), A3P settings and the AUP of unit 18. Load it after the schema: psql -f src/test/resources/data.sql
INSERT INTO iaeau_models (idmodel, idstation, stationtype, typemodel, name, params, typeid, horizon, horizonmode, updatelogin) VALUES
 (1, 10, 'hydrometry', 'HYDRATEC', 'Hydratec Aubance', '{"stationHydro":[["10","A1"],["11","C6"]],"stationsPluvio":[["20","P1"],["21","P2"]],"mode":"CRUE_INI","stationForRFU":30,"stationCodeForRFU":"RFU1","typeIdForRFU":7}', 4, 12, 'hours', 'admin'),
 (2, 10, 'hydrometry', 'CAMELS', 'Camels Aubance', '{"coords":[402000,6702000],"stations":[{"id":10,"typeName":"hydrometry","dataTypes":[4]}],"area90":true,"area50":true}', 4, 7, 'days', 'admin'),
 (3, 10, 'hydrometry', 'HYDRATEC', 'Hydratec broken', '{"stationHydro":"A1","mode":"CRUE"}', 4, 12, 'hours', 'admin'),
 (4, 10, 'hydrometry', 'CAMELS', 'Camels no coords', '{"stations":[{"id":10,"typeName":"hydrometry","dataTypes":[4]}]}', 4, 7, 'days', 'admin');
INSERT INTO hydrometry_measures SELECT s, 4, d, 1.2 + s / 100.0 + extract(hour from d) / 100.0
  FROM unnest(ARRAY[10, 11]) s, generate_series('2025-01-15'::timestamp, '2025-03-10 08:00', '1 hour') d;
INSERT INTO chroniques_pluvio SELECT s, 0, 1, d, 0.2 * extract(hour from d)
  FROM unnest(ARRAY[20, 21]) s, generate_series('2025-03-09 08:00'::timestamp, '2025-03-10 08:00', '1 hour') d;
INSERT INTO data_types VALUES (1, 'Pluie', 'pluviometry'), (3, 'ETP', 'pluviometry'), (4, 'Température', 'pluviometry'),
  (5, 'Rayonnement', 'pluviometry'), (6, 'Neige', 'pluviometry');
INSERT INTO pluviometers VALUES (101, '49_837'), (102, '49_838'), (103, '50_837'), (104, '50_838');
INSERT INTO points_prel SELECT 'pluviometry', s, t, tp, p FROM unnest(ARRAY[101, 102, 103, 104]) s,
  (VALUES (1, 0, 1), (3, 0, 3), (4, 1, 40), (5, 0, 5), (6, 0, 6)) AS v(t, tp, p);
INSERT INTO chroniques_pluvio SELECT s, p, t, d, v * (1 + s % 10 / 10.0) + extract(doy from d) / 100.0
  FROM unnest(ARRAY[101, 102, 103, 104]) s, generate_series('2025-01-15'::timestamp, '2025-03-10', '1 day') d,
  (VALUES (1, 1, 2.0), (3, 3, 1.5), (31, 4, 3.0), (32, 4, 12.0), (40, 4, 8.0), (5, 5, 300.0), (6, 6, 0.0)) AS v(p, t, v);
INSERT INTO pred_measures (idstation, typeid, stationtype, serie, date, value, scenario, seriename)
  SELECT 101, 1, 'pluviometry', '2025-03-09', d, n * 0.1, 'Données ECMWF Seeds', 'Seed ' || n
  FROM generate_series(1, 50) n, generate_series('2025-03-10'::timestamp, '2025-03-17', '1 day') d;
INSERT INTO sieau_parameters VALUES ('A3P_nb_mois', '6'), ('A3P_drought_calculation', 'spei'), ('OTHER_nb_mois', '2');
INSERT INTO management_units_aup VALUES (18, 50000);
