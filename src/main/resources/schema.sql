-- Databases, tables and user that trp.db.MySQLDirectAccess works on.
-- The n-gram inserts are positional: id, word1..wordN, count, updated, source_id.
CREATE DATABASE IF NOT EXISTS ngrams;
CREATE DATABASE IF NOT EXISTS perigrams;

CREATE TABLE IF NOT EXISTS ngrams.1grams (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  word1 VARCHAR(64) NOT NULL,
  count INT NOT NULL,
  updated TIMESTAMP NULL,
  source_id INT,
  UNIQUE KEY (word1)
);

CREATE TABLE IF NOT EXISTS ngrams.2grams (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  word1 VARCHAR(64) NOT NULL,
  word2 VARCHAR(64) NOT NULL,
  count INT NOT NULL,
  updated TIMESTAMP NULL,
  source_id INT,
  UNIQUE KEY (word1, word2)
);

CREATE TABLE IF NOT EXISTS ngrams.3grams (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  word1 VARCHAR(64) NOT NULL,
  word2 VARCHAR(64) NOT NULL,
  word3 VARCHAR(64) NOT NULL,
  count INT NOT NULL,
  updated TIMESTAMP NULL,
  source_id INT,
  UNIQUE KEY (word1, word2, word3)
);

CREATE TABLE IF NOT EXISTS perigrams.3grams LIKE ngrams.3grams;

CREATE TABLE IF NOT EXISTS perigrams.texts (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  author VARCHAR(255),
  entered TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS ngrams.texts_2grams (
  text_id INT NOT NULL,
  ngram_id INT NOT NULL,
  PRIMARY KEY (text_id, ngram_id)
);

CREATE TABLE IF NOT EXISTS perigrams.texts_3grams LIKE ngrams.texts_2grams;

CREATE USER IF NOT EXISTS 'web'@'localhost' IDENTIFIED BY 'PASSWORD';
GRANT ALL PRIVILEGES ON ngrams.* TO 'web'@'localhost';
GRANT ALL PRIVILEGES ON perigrams.* TO 'web'@'localhost';
