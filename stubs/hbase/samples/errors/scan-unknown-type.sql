descriptor:properties
descriptor.version=1
type=scan
tables=items
columns=row_key, d:name
columns.dataTypes=string, text
/
