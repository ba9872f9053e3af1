#!/bin/sh
# Writes the inputs of examples/workbooks.wf under /tmp/lb-workbooks-example: an empty workspace archive (the stand-in's
# JSON form, the master and template imported from it), position access and prices.
set -e
rm -rf /tmp/lb-workbooks-example && mkdir -p /tmp/lb-workbooks-example && cd /tmp/lb-workbooks-example
printf '{"": {}}' > ws.json
printf 'USER,ELEMENT\nann,east\nbob,west\n' > access.csv
printf 'SKU,PRICE\na,1\nb,2\n' > prices.csv
