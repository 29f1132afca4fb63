-- Checks one B-tree index with amcheck's bt_index_check: false when it is sound, true with the
-- error's message, detail and hint when amcheck finds it corrupt. Other errors are raised.
CREATE OR REPLACE FUNCTION check_bt_index_corruption(index_name regclass) RETURNS record AS $$
DECLARE
	message TEXT;
	detail TEXT;
	hint TEXT;
BEGIN
	PERFORM bt_index_check(index_name);
	RETURN (false, index_name, NULL::TEXT, NULL::TEXT, NULL::TEXT);
EXCEPTION WHEN index_corrupted OR data_corrupted THEN
	GET STACKED DIAGNOSTICS message = MESSAGE_TEXT, detail = PG_EXCEPTION_DETAIL, hint = PG_EXCEPTION_HINT;
	RETURN (true, index_name, message, NULLIF(detail, ''), NULLIF(hint, ''));
END;
$$ LANGUAGE plpgsql;
