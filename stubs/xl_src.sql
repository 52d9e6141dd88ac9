-- Example source tables for stubs/ingest (one with a primary key, one without) and their empty
-- destination tables. Run: mariadb -h 127.0.0.1 -u root < stubs/xl_src.sql
CREATE DATABASE IF NOT EXISTS xl_src;
CREATE DATABASE IF NOT EXISTS xl_dst;
DROP TABLE IF EXISTS xl_src.orders, xl_src.notes, xl_dst.orders, xl_dst.notes;
CREATE TABLE xl_src.orders (id INT PRIMARY KEY, customer VARCHAR(40), amount DECIMAL(10,2), created DATETIME);
CREATE TABLE xl_src.notes (id INT, note VARCHAR(100));
INSERT INTO xl_src.orders VALUES (1, 'Ann', 10.50, '2026-01-02 10:00:00'), (2, 'Bob', 20.00, '2026-01-03 11:00:00'),
	(3, 'Cy', NULL, '2026-01-04 12:00:00'), (4, 'Dee', 7.25, '2026-02-01 08:30:00'), (5, 'Eve', 99.99, NULL);
INSERT INTO xl_src.notes VALUES (1, 'first'), (2, 'second, with a comma'), (3, NULL), (4, 'pipe | and quote ''');
CREATE TABLE xl_dst.orders (id INT PRIMARY KEY, customer VARCHAR(40), amount DECIMAL(10,2), created DATETIME);
CREATE TABLE xl_dst.notes (id INT, note VARCHAR(100));
