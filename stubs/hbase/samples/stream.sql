script:groovy
// a JDBC client program binding a stream (the JDBC example binds none): setBinaryStream into d:raw of row r4
def ps = __connection__.prepareStatement('''descriptor:properties
descriptor.version=1
type=put
table=items
columns=row_key, d:raw
columns.dataTypes=string, bytes''')
ps.setString(1, 'r4')
ps.setBinaryStream(2, new ByteArrayInputStream([10, 11, 12] as byte[]))
ps.execute()
ps.close()
/
descriptor:properties
-- the row the script wrote: the bytes 10, 11, 12 print as CgsM
descriptor.version=1
type=scan
tables=items
columns=row_key id, d:raw raw
columns.dataTypes=string, bytes
scan.startRow=string:r4
scan.stopRow=string:r5
/
