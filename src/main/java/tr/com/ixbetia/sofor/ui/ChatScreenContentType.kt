package tr.com.ixbetia.sofor.ui
