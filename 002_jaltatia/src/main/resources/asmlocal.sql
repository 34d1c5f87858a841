-- Tables of the asmlocal database: only the tables and columns the SQL of the asm library names.
CREATE TABLE IF NOT EXISTS asmlocalparm (name text, value text);
