-- Reads the rows of a table one at a time by ctid and returns each row that cannot be read in
-- full, with the error's text.
CREATE OR REPLACE FUNCTION tuple_sequential_scanner(table_name regclass) RETURNS TABLE(row_ctid tid, error TEXT) AS $$
BEGIN
	FOR row_ctid IN EXECUTE format('SELECT ctid FROM %s', table_name) LOOP
		BEGIN
			EXECUTE format('SELECT t::TEXT FROM %s t WHERE ctid = $1', table_name) USING row_ctid;
		EXCEPTION WHEN OTHERS THEN
			error := SQLERRM;
			RETURN NEXT;
		END;
	END LOOP;
END;
$$ LANGUAGE plpgsql;
