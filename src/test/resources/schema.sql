CREATE TABLE customer (c_custkey INTEGER NOT NULL, c_name VARCHAR(25), c_nationkey INTEGER);
CREATE TABLE nation (n_nationkey INTEGER NOT NULL, n_name CHAR(25));
CREATE TABLE orders (o_orderkey INTEGER NOT NULL, o_custkey INTEGER NOT NULL, o_orderstatus CHAR(1),
  o_totalprice DECIMAL(15,2), o_orderdate DATE);
