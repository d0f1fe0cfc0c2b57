package de.obvetec.j2ee.filter;

class ResourceFilter$1 {
}
