descriptor:properties
descriptor.version=1
type=createTable
table=items
# one family "d" is made from the columns; it keeps up to 3 versions, at least 1
columns=row_key, d:name, d:qty, d:total, d:price, d:active, d:amount, d:raw, d:note
create.maxVersions=3
create.minVersions=1
/
descriptor:properties
descriptor.version=1
type=createTable
table=stock
columns=row_key, s:place
/
