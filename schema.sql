-- Database, user and tables of the NormeRix login server, as config.cfg names them.
-- Load with: mysql -uroot < schema.sql
CREATE DATABASE IF NOT EXISTS normerix;
CREATE USER IF NOT EXISTS 'normerix'@'localhost' IDENTIFIED BY 'normerix';
GRANT ALL PRIVILEGES ON normerix.* TO 'normerix'@'localhost';
USE normerix;
CREATE TABLE IF NOT EXISTS users
(
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	login VARCHAR(64) NOT NULL,
	password VARCHAR(64) NOT NULL,
	type INT NOT NULL DEFAULT 0,
	house_id INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS users_chars
(
	id INT NOT NULL,
	cid TINYINT NOT NULL,
	name VARCHAR(64) NOT NULL,
	map VARCHAR(255) NOT NULL,
	posx INT NOT NULL,
	posy INT NOT NULL,
	sheet_file VARCHAR(255) NOT NULL,
	colors VARCHAR(255) NOT NULL,
	class TINYINT NOT NULL,
	level TINYINT NOT NULL,
	stats INT NOT NULL,
	hp INT NOT NULL,
	sp INT NOT NULL,
	exp INT NOT NULL,
	gold INT NOT NULL,
	KEY (id)
);
CREATE TABLE IF NOT EXISTS houses
(
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	link_id INT NOT NULL,
	map VARCHAR(255) NOT NULL
);
