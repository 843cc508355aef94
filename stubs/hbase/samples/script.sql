script:groovy
def admin = __connection__.getHbaseConnection().getAdmin()
println "tables: " + admin.listTableNames().collect { it.getNameAsString() }
/
