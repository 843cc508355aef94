descriptor:properties
type=scan
tables=items
columns=row_key
/
