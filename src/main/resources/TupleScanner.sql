-- Reads every row of a table in full, each value through its output function: null when all rows
-- can be read, else the text of the first error.
CREATE OR REPLACE FUNCTION tuple_scanner(table_name regclass) RETURNS TEXT AS $$
BEGIN
	EXECUTE format('SELECT count(t::TEXT) FROM %s t', table_name);
	RETURN NULL;
EXCEPTION WHEN OTHERS THEN
	RETURN SQLERRM;
END;
$$ LANGUAGE plpgsql;
