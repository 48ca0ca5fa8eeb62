# The tables that the DAOs and their parsers read and write.

# --- !Ups

CREATE TABLE contacts (
  codecontact integer PRIMARY KEY,
  nom varchar NOT NULL,
  adresse varchar,
  codepostal varchar,
  codecommune varchar,
  telephone varchar,
  fax varchar,
  comptebancaire varchar,
  telbureau varchar,
  telportable varchar,
  email varchar,
  raisonsocial varchar,
  titre varchar,
  telephone2 varchar,
  commentaire varchar,
  codecedex double precision
);

CREATE TABLE utilisateurs (
  login varchar PRIMARY KEY,
  password varchar NOT NULL,
  token varchar,
  codecontact integer,
  datedebut timestamp,
  datefin timestamp,
  resetpassword varchar,
  nbessaisconnexion integer,
  isadmin varchar,
  metadata varchar,
  labo varchar,
  consultant varchar,
  applicatif boolean NOT NULL DEFAULT false,
  datemaj timestamp
);

CREATE TABLE utilisateurs_habilitations (
  login varchar NOT NULL,
  habilitation varchar NOT NULL
);

CREATE TABLE parametres (
  identifiant varchar PRIMARY KEY,
  valeur varchar
);

CREATE TABLE parametres_install (
  module varchar NOT NULL,
  licences integer NOT NULL,
  dte_maj timestamp,
  dte_deb timestamp,
  dte_fin timestamp
);

CREATE TABLE admin_execution (
  id integer PRIMARY KEY,
  execution_timestamp timestamp NOT NULL,
  duration integer,
  commentaires varchar,
  login varchar NOT NULL,
  token varchar NOT NULL,
  codestatut integer NOT NULL
);

CREATE TABLE admin_journal (
  id integer PRIMARY KEY,
  execution_id integer NOT NULL,
  commentaire varchar,
  execution_timestamp timestamp NOT NULL
);

# --- !Downs

DROP TABLE admin_journal;
DROP TABLE admin_execution;
DROP TABLE parametres_install;
DROP TABLE parametres;
DROP TABLE utilisateurs_habilitations;
DROP TABLE utilisateurs;
DROP TABLE contacts;
