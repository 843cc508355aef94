descriptor:properties
descriptor.version=1
type=put
table=stock
columns=row_key, s:place
columns.defaultDataType=string
/
