SELECT DISTINCT c.c_name FROM customer c, nation n
