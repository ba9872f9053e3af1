#!/bin/sh
# Writes the input files of examples/tdx.wf and examples/tdx-abort.wf under /tmp/lb-tdx-example/in.
set -e
rm -rf /tmp/lb-tdx-example && mkdir -p /tmp/lb-tdx-example/in && cd /tmp/lb-tdx-example/in
printf 'sku,region,qty\nA,east,1\nB,west,2\n' > sales-1.csv
printf 'region,sku,qty\neast,C,3\nnorth,D\n' > sales-2.csv
printf 'region\neast\nwest\nsouth\n' > regions.csv
printf 'sku,price\nA,1.50\nB,"2,00"\n' > prices.csv
printf 'store,city\n1,Boston\n' > stores.csv
printf 'store,city\n2,"New York"\n' | gzip > stores-2.csv.gz
printf 'user,password\nalice,x\nbob,y\n' > users.csv
printf 'user,template\nalice,t1\n' > template_access.csv
printf 'user,sku,store\nbob,A,1\n' > position_access.csv
printf 'sku,qty\nA,1\nB\n' > bad.csv
