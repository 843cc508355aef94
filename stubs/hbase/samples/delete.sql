descriptor:properties
-- the parameter is the row key: ?
descriptor.version=1
type=delete
table=items
columns=row_key
columns.dataTypes=string
/
