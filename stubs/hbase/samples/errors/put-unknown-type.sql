descriptor:properties
descriptor.version=1
type=put
table=items
columns=row_key, d:name
columns.dataTypes=string, text
/
