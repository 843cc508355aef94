descriptor:properties
descriptor.version=1
type=truncate
table=items
/
