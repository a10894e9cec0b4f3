package tr.com.ixbetia.sofor
