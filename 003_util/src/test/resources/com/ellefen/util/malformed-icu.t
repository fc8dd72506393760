<U0041> \xC1 |0
not a mapping
